package com.ixvoza.netperform.data;

import com.tm.tasklog.ReportExtras;
import com.tm.monitoring.Monitor;
import com.tm.consent.SharedMessage;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

import java.util.regex.Pattern;

/**
 * Via this class additional data can be attached to the upload data.
 *
 */
public class DataCollector {

    /**
     * Check whether custom data can be added or not.
     *
     * @return <b>true</b> if custom data can be added to the next message and logging them will have an effect.
     *         <b>false</b> custom data can not be added at the moment or will have no effect because collection is currently disabled.
     */
    public static boolean isCustomDataCollectionEnabled () {
        // Unlike addCustomDataToNextMessage, this check treats a null network state as
        // disabled.
        return Monitor.getPermissionModule() != null && Monitor.getPermissionModule().isExtData();
    }

    /**
     * Add custom data that are bundled with the next upload.
     *
     * @param key Custom unique name (key) of the data. For example "pltr.account.type".
     *            Requirements:
     *            - must not be <b>null</b>.<br/>
     *            - must be lower case consisting of character in the following ASCII subset: [a-z] [0-9] [.]<br/>
     *            - length must be > 0.<br/>
     *            The key is stored with the prefix "ext.".
     * @param value Custom data. For example to store the account type, valid values can be "gold" and "silver".
     *              Requirements: must not be <b>null</b>. Length must be > 0.
     *
     * @return
     * <b>true</b> the custom data will be consumed by the next message.<br/>
     * <b>false</b> collection is currently disabled.
     * @throws NetPerformException {@link NetPerformException} if the key or the value is invalid, null or length is lower than 1 character.
     */
    public static boolean addCustomDataToNextMessage(final String key, final String value) throws NetPerformException {
        final long starttime = ReportExtras.getElapsedRealtime();
        // Collection counts as disabled when the context is inactive or when a permission module
        // exists and its ext data flag is off; a null permission module alone does not block
        // adding data.
        if(!NetPerformContext.isDataCollectionActive() || Monitor.getPermissionModule()!=null && !Monitor.getPermissionModule().isExtData()){
            ReportExtras.logApiCall("DataCollector",  "addCustomDataToNextMessage", "collection disabled", starttime, ReportExtras.getElapsedRealtime());
            return false;
        }
        // Validation runs in a fixed order (empty key, key characters, empty value), so a call
        // with several faults reports only the first of them.
        if (key == null||key.length() < 1) {
            ReportExtras.logApiCall("DataCollector", "addCustomDataToNextMessage", "empty key", starttime, ReportExtras.getElapsedRealtime());
            throw new NetPerformException("key must not be null and length has to be > 0");
        }
        // The pattern uses "*", so it would accept an empty key; the length check above is what
        // rejects that case.
        if(!isValidKey(key)){
            ReportExtras.logApiCall("DataCollector", "addCustomDataToNextMessage", "invalid key = "+key, starttime, ReportExtras.getElapsedRealtime());
            throw new NetPerformException("Invalid character in key. The key must only contain characters from the following ASCII subset: [a-z] [0-9] [.]");
        }
        if (value == null||value.length() < 1) {
            ReportExtras.logApiCall("DataCollector", "addCustomDataToNextMessage", "empty message",  starttime, ReportExtras.getElapsedRealtime());
            throw new NetPerformException("message must not be null and length has to be > 0");
        }
        try {
            final SharedMessage message = new SharedMessage();
            // The "ext." prefix keeps custom keys apart from other shared keys; for example
            // "pltr.account.type" is stored as "ext.pltr.account.type".
            message.tag = "ext." + key;
            // Only the value is trimmed, and after the length check, so a value of only spaces
            // passes and is stored as an empty string.
            message.payload = value.trim();
            message.persist();
            return true;
        } catch (final Exception ex) {
            Monitor.logError(ex);
            // Any failure while building or persisting the message is logged and rethrown as
            // NetPerformException, so callers see a single exception type.
            throw new NetPerformException(ex.getMessage());
        }finally {
            // The finally block logs on success and on failure alike; it logs the untrimmed value
            // length, because value is known to be non-null here.
            ReportExtras.logApiCall("DataCollector", "addCustomDataToNextMessage", "length="+value.length(),starttime,ReportExtras.getElapsedRealtime());
        }
    }

    /**
     * Checks whether a key is valid or not. A valid key is only lower a-z characters, numbers and the dot.
     * @param key Key to check. Must not be null and length must be > 0.
     * @throws NetPerformException {@link NetPerformException} if key has an invalid character.
     * @return <b>true</b> key is valid.
     */
    private static boolean isValidKey(final String key) {
        try {
            return Pattern.compile("[a-z0-9.]*").matcher(key).matches();
        }catch (final Exception ex){
            throw new NetPerformException("invalid character: "+ex.getMessage());
        }

    }
}

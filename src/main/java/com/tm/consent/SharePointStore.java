/*
 * Holds a size-capped list of tagged SharedMessage entries, mirrors the persistent ones to
 * ro_extmeta.dat and emits them all as one MPSH{...} block. The constructor reads the ext-data
 * flag, and store does nothing when that flag is off or the module is absent. The constructor also
 * starts a background thread that loads previously persisted entries. store adds or replaces by
 * tag; appendSerialized writes the block and then keeps only TO_EACH_MESSAGE entries.
 */
package com.tm.consent;

import android.content.Context;
import android.text.TextUtils;

import com.tm.monitoring.Monitor;
import com.tm.personalization.PermissionModule;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharePointStore {
    List<SharedMessage> messages = new ArrayList<>();
    int totalSize = 0;
    boolean enabled = false;
    /**
     * Static, so all instances synchronize on one monitor; the nested synchronized blocks in the
     * helpers re-enter it without deadlock.
     */
    private static final Object LOCK = new Object();
    private Context context;

    public SharePointStore(Context context) {
        this.context = context;
        PermissionModule permissionModule = Monitor.getPermissionModule();
        if (permissionModule != null)
            enabled = permissionModule.isExtData();
        startLoading();
    }

    /**
     * A matching tag means replace. Otherwise the message is appended only if it fits, and a
     * persistent one is written on its own without rewriting the file. A message that does not fit
     * makes checkCapacity throw to the caller.
     */
    void store(SharedMessage message) throws Exception {
        if (!enabled)
            return;
        synchronized (LOCK){
            SharedMessage byKey = findByKey(message.tag);
            if (byKey != null) {
                replaceMessage(message, byKey);
            } else if (checkCapacity(message.size())) {
                appendMessage(message);
                if (message.persistence == SharedMessage.Persistence.PERSISTENT)
                    writePersisted(message);
            }
        }
    }

    private void appendMessage(SharedMessage message) {
        synchronized (LOCK){
            messages.add(message);
            totalSize += message.size();
        }
    }

    private void removeByKey(SharedMessage message) {
        synchronized (LOCK){

            SharedMessage byKey = findByKey(message.tag);
            if (byKey != null) {
                messages.remove(byKey);
                totalSize -= byKey.size();
            }
        }
    }

    private void replaceMessage(SharedMessage message, SharedMessage byKey) throws Exception {
        // Only growth counts against the cap: replacing a 20-character message with a 30-character
        // one checks 10, and a shrinking replacement checks 0. The new message moves to the end of
        // the list, and the file is rewritten so that the old persisted entry is gone.
        int max = message.size() - byKey.size();
        if (checkCapacity(Math.max(max, 0))){
            synchronized (LOCK){
                removeByKey(byKey);
                appendMessage(message);
                persistAll();
            }
        }
    }

    /**
     * Never returns false; the total may reach 20000 but not exceed it. With totalSize 19990, a
     * 15-character message gives 20005 and throws.
     */
    private boolean checkCapacity(int size) throws Exception {
        if (size + totalSize > 20000)
            throw new Exception("Maximum sharepoint capacity reached.");
        return true;
    }

    public void appendSerialized(StringBuilder data) {
        synchronized (LOCK){
            if (data == null)
                return;
            String content = serializeAll();
            if (!TextUtils.isEmpty(content))
                data.append(content);
            // After sending, ONLY_ONCE messages are dropped, so the next report carries only
            // TO_EACH_MESSAGE entries.
            keepPerMessageOnly();
        }
    }

    void keepPerMessageOnly() {
        if (messages.isEmpty())
            return;
        List<SharedMessage> perMessage = new ArrayList<>();
        int total = 0;
        for (SharedMessage message : messages) {
            if (message.sendPolicy == SharedMessage.SendPolicy.TO_EACH_MESSAGE) {
                perMessage.add(message);
                total += message.size();
            }
        }
        // The file is deleted even when nothing is kept, so sent ONLY_ONCE entries are not loaded
        // again.
        deleteStorage();
        messages.clear();
        totalSize = 0;
        if (!perMessage.isEmpty()) {
            // Keep PerMessages
            messages = perMessage;
            totalSize = total;
            persistAll();
        }
    }

    private String serializeAll() {
        if (!messages.isEmpty()) {
            StringBuilder data = new StringBuilder();
            data.append("MPSH{");
            data.append("v{1}");
            for (SharedMessage message : messages)
                data.append(message.serialize());
            return data.append("}").toString();
        }
        return "";
    }

    private void persistAll() {
        deleteStorage();
        for (SharedMessage message : messages) {
            if (message.persistence == SharedMessage.Persistence.PERSISTENT)
                writePersisted(message);
        }
    }

    /**
     * Writes the tag plus one policy byte followed by the payload bytes. For example,
     * TO_EACH_MESSAGE with payload xy gives 1, x, y, and loadPersisted reads byte 0 back as the
     * ordinal. A null entry from failed encoding is skipped.
     */
    private void writePersisted(SharedMessage message) {
        byte[] tag = message.tag.getBytes();
        byte[] content = message.payload.getBytes();
        byte policyId = (byte) message.sendPolicy.ordinal();
        byte[] data = new byte[content.length + 1];
        data[0] = policyId;
        System.arraycopy(content, 0, data, 1, content.length);
        byte[] entry = StoredFiles.encodeEntry(tag, data);
        if (entry != null)
            Monitor.getInstance().saveFile(entry, "ro_extmeta.dat");
    }

    private void startLoading() {
        new Thread(() -> loadPersisted()).start();
    }

    /**
     * Runs on the loader thread concurrently with store. An entry with an out-of-range policy
     * ordinal throws inside the loop, is logged and skipped.
     */
    private void loadPersisted() {
        try {
            byte[] source = StoredFiles.readStoredBytes("ro_extmeta.dat");
            if (source != null && source.length > 0) {
                HashMap<String, ByteArrayOutputStream> data = StoredFiles.decodeEntries(source);
                if (data != null) {
                    boolean duplicate = false;
                    for (Map.Entry<String, ByteArrayOutputStream> value : data.entrySet()) {
                        try {
                            SharedMessage msg = new SharedMessage();
                            msg.persistence = SharedMessage.Persistence.PERSISTENT;
                            msg.tag = value.getKey();
                            byte[] raw = value.getValue().toByteArray();
                            byte policyId = raw[0];
                            msg.sendPolicy = SharedMessage.SendPolicy.values()[policyId];
                            byte[] payload = new byte[raw.length - 1];
                            System.arraycopy(raw, 1, payload, 0, payload.length);
                            msg.payload = new String(payload);
                            synchronized (LOCK){
                                if (findByKey(msg.tag) != null) {
                                    // A message stored before loading finished takes precedence.
                                    duplicate = true;
                                    continue;
                                }
                                messages.add(msg);
                                totalSize += msg.size();
                            }
                        } catch (Exception e) {
                            Monitor.logError(e);
                        }
                    }
                    // If any loaded entry lost to an in-memory message with the same tag, the file
                    // is rewritten from memory so the stale copy is not read again.
                    if (duplicate) {
                        synchronized (LOCK){
                            persistAll();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    void deleteStorage() {
        context.deleteFile("ro_extmeta.dat");
    }

    private SharedMessage findByKey(String tag) {
        synchronized (LOCK){

            for (SharedMessage message : messages) {
                if (message.tag.equals(tag))
                    return message;
            }
        }
        return null;
    }
}

/*
 * Holds [min, max] ranges for coverage, signal, data and voice, parsed from a "qos" JSON array.
 * The array comes either from a server feedback object or from the Base64 file that saveToFile
 * writes. loadFromFile and parseFeedback share parseQosArray. A range stays null until an entry of
 * its type is parsed.
 */
package com.tm.monitoring.quality;

import android.content.Context;
import android.util.Base64;

import com.tm.consent.Logger;
import com.tm.consent.StoredFiles;
import com.tm.monitoring.Monitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualityFeedback {

    double[] coverageRange = null;

    double[] dataRange = null;

    double[] voiceRange = null;

    double[] signalRange = null;


    /**************************
     * File IO
     **************************/

    /**
     * Loads the values from the stored settings file.
     */

    public void loadFromFile(Context ctx) {

        try {
            final byte[] txt = StoredFiles.readFromContext(ctx, "ro_fbk_qos.dat");

            // With no stored file the ranges are left unchanged.
            if (txt == null)
                return;

            // Mirrors saveToFile: Base64 without line wrapping over the JSON array text, using the
            // default charset in both directions.
            final byte[] decode = Base64.decode(txt, Base64.NO_WRAP);
            final String qosStr = new String(decode);

            // Parse JSON
            final JSONArray jsArray = new JSONArray(qosStr);
            parseQosArray(jsArray);

        } catch (final Exception e) {

            Monitor.logError(e);
        }
    }


    public void saveToFile(JSONObject resultJson, Context ctx) {

        try {

            // A missing "qos" array throws JSONException, which is logged, and nothing is written.
            final JSONArray jsArray = resultJson.getJSONArray("qos");
            final String content = Base64.encodeToString(jsArray.toString().getBytes(), Base64.NO_WRAP);

            StoredFiles.writeStoredFileAt(ctx, content.getBytes(), "ro_fbk_qos.dat", 0);

        } catch (final Exception e) {

            Monitor.logError(e);
        }
    }

    /**************************
     * Data conversion
     **************************/
    public boolean parseFeedback(JSONObject freedback) {
        boolean successful = false;
        try {
            // Without a "qos" key the method returns false and logs nothing. A malformed array is
            // logged and also returns false.
            if (freedback.has("qos")) {

                final JSONArray jsArray = freedback.getJSONArray("qos");
                successful = parseQosArray(jsArray);

            }

        } catch (final Exception e) {
            Monitor.logError(e);

        }

        return successful;
    }

    private boolean parseQosArray(JSONArray jsArray) throws JSONException {
        if ((jsArray == null) || (jsArray.length() == 0))
            return false;

        Logger.logInfo("TMFeedbackQuality", "Parsing JSON::" + jsArray.toString());

        // Parse all entries
        for (int i = 0; i < jsArray.length(); i++) {
            final JSONObject obj = jsArray.getJSONObject(i);

            final String type = obj.optString("t", "");
            // "m" is the maximum and "w" the minimum; a missing key gives 0.
            Double max = obj.optDouble("m", 0);
            Double min = obj.optDouble("w", 0);

            // Unknown types are ignored, and a repeated type overwrites the earlier entry.
            if (type.equals("cov")) {
                this.coverageRange = new double[2];
                this.coverageRange[0] = min;
                this.coverageRange[1] = max;
                // Coverage stores 1 − max as its upper value. For example, m = 0.75 gives
                // coverageRange[1] = 0.25.
                this.coverageRange[1] = 1 - this.coverageRange[1];
            }

            if (type.equals("sig")) {
                this.signalRange = new double[2];
                this.signalRange[0] = min;
                this.signalRange[1] = max;
            }

            if (type.equals("data")) {
                this.dataRange = new double[2];
                this.dataRange[0] = min;
                this.dataRange[1] = max;
            }

            if (type.equals("voice")) {
                this.voiceRange = new double[2];
                this.voiceRange[0] = min;
                this.voiceRange[1] = max;
            }
        }

        // Returns true for any non-empty array, even if no entry matched a known type.
        return true;

    }

}

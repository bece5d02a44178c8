package com.ixvoza.netperform.runtime;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import com.ixvoza.example.SdkStandIn;
import com.ixvoza.standin.LandingZone;
import com.tm.consent.StoredFiles;
import com.tm.monitoring.Monitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * What the runtime tests look at: the service events the monitor stored (tag "TMS", one
 * e{t{code}ts{..}rt{..}ut{..}} per event) in its metadata file or, once an upload took them from
 * there, in the messages the landing zone stored; the monitor's job scheduler; and the parameters
 * the system hands a job service.
 */
final class ServiceTraces {

    private ServiceTraces() {
    }

    /** How many service events of the code were stored so far. */
    static int count(int code) {
        // An empty extra matches events of the code with any extra or none.
        return count(code, "");
    }

    /** How many service events of the code, with the extra text, were stored so far. */
    static int count(int code, String extra) {
        // An event counts whether it is still in the metadata file or already uploaded.
        String text = traces() + uploadedTraces();
        // The closing brace keeps code 1 from matching e{t{10}.
        String mark = "e{t{" + code + "}";
        int count = 0;
        // Each search starts one past the last match, so every occurrence is seen once.
        for (int at = text.indexOf(mark); at >= 0; at = text.indexOf(mark, at + 1)) {
            // The substring ends at the first brace of the next "}}", so the extra is looked for
            // in this event only.
            int end = text.indexOf("}}", at) + 1;
            if (extra.isEmpty() || text.substring(at, end).contains("xtr{" + extra + "}")) {
                count++;
            }
        }
        return count;
    }

    /** The service events in the metadata file; the file is left as is. */
    private static String traces() {
        // A missing or empty file gives no events.
        byte[] stored = StoredFiles.readFromContext(Monitor.getContext(), "ro_metadata.dat");
        if (stored == null || stored.length == 0) {
            return "";
        }
        HashMap<String, ByteArrayOutputStream> entries = StoredFiles.decodeEntries(stored);
        // Only the entry tagged TMS holds the service events.
        ByteArrayOutputStream traces = entries == null ? null : entries.get("TMS");
        return traces == null ? "" : traces.toString();
    }

    /** The text of the messages the landing zone stored (plain ones only). */
    private static String uploadedTraces() {
        StringBuilder text = new StringBuilder();
        try {
            for (LandingZone.Message message : LandingZone.of(SdkStandIn.server()).messages()) {
                // Only messages with encryption '0' are read as text.
                if (message.encryption == '0') {
                    text.append(message.text());
                }
            }
        } catch (IOException e) {
            // A failed read fails the calling test.
            throw new AssertionError(e);
        }
        return text.toString();
    }

    /** The job scheduler the monitor schedules its jobs with. */
    static JobScheduler jobScheduler() {
        return (JobScheduler) Monitor.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** The parameters of a started job with the id, as the system builds them (hidden constructor). */
    static JobParameters jobParameters(int jobId) throws Exception {
        // Builds the parameters through the first public constructor with more than one parameter.
        // Its first int gets the job id, later ints get 0, booleans get false, and objects are
        // left null.
        for (Constructor<?> constructor : JobParameters.class.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length > 1) {
                Object[] args = new Object[types.length];
                boolean idSet = false;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == int.class) {
                        args[i] = idSet ? 0 : jobId;
                        idSet = true;
                    } else if (types[i] == boolean.class) {
                        args[i] = false;
                    }
                }
                return (JobParameters) constructor.newInstance(args);
            }
        }
        // No constructor with more than one parameter was found.
        throw new IllegalStateException("no JobParameters constructor");
    }
}

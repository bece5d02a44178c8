/*
 * Offers logging entry points keyed either by a string tag or by an originating class, which
 * tagFor turns into NP.GLOBAL.<SimpleName>, or UNKNOWN for null. Class-based calls forward to the
 * tag-based ones. Every terminal method has an empty body or returns 0, so calls have no output.
 */
package com.tm.consent;

import java.util.List;

/**
 * Logging helpers; all output is currently disabled.
 */
final public class Logger {

    public static int reportError(String tag, Exception e) {
        return 0;
    }

    public static int logErrorFor(Class originating, Exception e) {
        // Only the exception message is forwarded and the stack trace is dropped; a null exception
        // throws here.
        return logWarning(tagFor(originating), e.getMessage());
    }

    public static void logExceptionFor(Class originating, Exception e) {
        logThrowable(tagFor(originating), e, null);
    }

    private static String tagFor(Class originating) {
        return originating != null ? "NP.GLOBAL." + originating.getSimpleName() : "UNKNOWN";
    }

    public static void logException(String tag, Exception e) {
        logThrowable(tag, e, null);
    }

    public static int logMessage(Class originating, String message) {
        return logInfo(tagFor(originating), message);
    }

    public static void logRadioOpt(String provider, String message, List<String[]> runtimeFAIs) {
        writeRadioLog("/radioopt_log/", provider, message, runtimeFAIs);
    }

    public static void logThrowable(String TAG, Exception e, String message) {
    }

    public static int logDebug(String tag, String message) {
        return 0;
    }

    public static int logInfo(String tag, String message) {
        return 0;
    }

    public static int logWarning(String tag, String message) {
        return 0;
    }

    private static void writeRadioLog(String destination, final String provider, final String message, List<String[]> runtimeFAIs) {
    }
}

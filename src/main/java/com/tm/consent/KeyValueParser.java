/*
 * Finds the value that follows a key in loose "key value, key value" text and parses it as an
 * Integer or Boolean. The result is null when the key, the value or the parse is missing. A value
 * runs from one character after the key up to the first delimiter match.
 */
package com.tm.consent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple Parser for key-value-pairs organized as
 * "key value, key value, key value"
 */
public class KeyValueParser {
    /**
     * A value ends at a comma, space, closing brace, plus or dollar sign; the trailing |$ lets the
     * last value end at the end of the text.
     */
    private static final Pattern DELIMITER_PATTERN = Pattern.compile("[, }+$]|$");

    public static Integer parseInteger(String key, String text) {
        Integer retVal = null;
        String valStr = extractValue(key, text);
        if (valStr != null)
        try {
            retVal = Integer.parseInt(valStr);
        } catch (Exception e) {
            // nothing to do
        }
        return retVal;
    }

    public static Boolean parseBoolean(String key, String text) {
        Boolean retVal = null;
        String valStr = extractValue(key, text);
        if (valStr != null)
        try {
            // parseBoolean never throws: any value other than "true", in any letter case, gives
            // false rather than null.
            retVal = Boolean.parseBoolean(valStr);
        } catch (Exception e) {
            // nothing to do
        }
        return retVal;
    }

    public static String extractValue(String entry, String string) {
        return extractValueFrom(entry, string, 0);
    }

    public static String extractValueFrom(String entry, String string, int from) {
        int endPos;
        int startPos;
        String value = null;
        try {
            startPos = string.indexOf(entry, from);
            if (startPos > -1) {
                // The +1 skips one separator after the key, e.g. key "rate" in "rate 42, x 1"
                // gives "42". The key is matched as a substring, so "maxrate" also matches. A key
                // at the very end makes find throw, which gives null.
                endPos=indexOfDelimiter(DELIMITER_PATTERN, string, startPos + entry.length() + 1);
                if (endPos > -1) {
                    value=string.substring(startPos + entry.length() + 1, endPos).trim();
                }
            }
        } catch (Exception e) {
            // nothing to do
        }
        return value;
    }

    static private int indexOfDelimiter(Pattern delimiter, String source, int start) {
        Matcher m = delimiter.matcher(source);
        if (m.find(start)) {
            return m.start();
        } else {
            return -1;
        }
    }

}

/*
 * Extracts signal values in dBm from the text form of Android signal objects, with 99 meaning no
 * valid value. parseString splits SignalStrength text and finds the RSRP token as the first
 * position whose next three tokens also pass range checks, caching that position so later calls
 * try it first. parseLte reads the rsrp=value pair of an LTE cell string, and parseInRange returns
 * the first number between two limits.
 */
package com.tm.signal;

import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;

public class SignalStrengthParser {

    /**
     * -1 means no position is known; a search that finds nothing stores -1 again.
     */
    private static int cachedIndex = -1;

    public static int parseSignal(SignalStrength signalStrength) {
        int signal = 99;
        if (signalStrength != null) {
            String signalString = signalStrength.toString();
            signal = parseString(signalString);
        }
        return signal;
    }

    static int parseString(String signalStrength) {
        int signal = 99;
        if (signalStrength == null || signalStrength.isEmpty())
            return signal;

        // Commas and semicolons are made into spaces so they split the same way; consecutive
        // separators leave empty tokens that fail to parse.
        signalStrength = signalStrength.replace(',', ' ').replace(';', ' ');
        String[] signalChunks = signalStrength.split(" ");

        if (cachedIndex >= 0) {
            signal = parseTokenAt(signalChunks, cachedIndex);
            // The cached position is reused only while it still holds an RSRP between -140 and
            // -40; otherwise a full search runs and replaces the cache.
            if(isValidRsrp(signal)) return signal;
        }

        cachedIndex = findValidIndex(signalChunks);
        return parseTokenAt(signalChunks, cachedIndex);
    }

    private static int parseTokenAt(String [] chunks, int index) {
        try {
            if (chunks != null && index < chunks.length && index >= 0)
                return Integer.parseInt(chunks[index]);
        } catch (Exception e) {
            return 99;
        }
        return 99;
    }

    static int findValidIndex(String[] chunks) {
        if(chunks == null) return -1;
        // Starts at the fourth token and stops so that i + 3 stays in range; e.g. with 10 tokens i
        // runs from 3 to 6, and tokens that fail to parse are skipped.
        for (int i = 3; i < chunks.length - 3; i++) {
            try {
                if (isValidRsrp(Integer.parseInt(chunks[i])) &&
                    isValidRssnr(Integer.parseInt(chunks[i + 1])) &&
                    isValidRssi(Integer.parseInt(chunks[i + 2]))  &&
                    isValidQuality(Integer.parseInt(chunks[i + 3])))
                    return i;
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    public static int parseLte(CellSignalStrengthLte cssl) {
        if (cssl == null)
            return 99;

        String signalString = cssl.toString();

        if (signalString != null) {
            if (!signalString.contains("rsrp")) return 99;
            String[] separatorOne = signalString.split(" ");
            if (separatorOne == null) return 99;

            Integer rsrp = 99;

            for (String sepOne : separatorOne) {
                if (sepOne != null && sepOne.contains("rsrp")) {
                    // E.g.: rsrp=-72
                    String[] separatorTwo = sepOne.split("=");
                    if (separatorTwo != null && separatorTwo.length == 2) {
                        rsrp = Integer.parseInt(separatorTwo[1]);
                        // Positive values are negated, so rsrp=72 becomes -72; the result is kept
                        // only when its magnitude is 31 to 199, e.g. -72 passes and -20 returns
                        // 99.
                        if (rsrp > 0) {
                            rsrp = rsrp * (-1);
                        }
                        break;
                    }
                }
            }
            int val = Math.abs(rsrp);
            return (val > 30) && (val < 200) ? rsrp : 99;
        } else
            return 99;
    }


    /**
     * Returns the first number in the space separated text that lies within the two given
     * limits. If the text has 13 tokens or fewer, or no such value is found, the function
     * returns 99 to indicate that the signal strength value is not valid.
     *
     * @param nrText        space separated text to search
     * @param strengthLimit closest expected signal strength
     * @param weakLimit     weakest expected signal strength
     * @return the signal strength extracted from a string or 99 if no value was found
     */
    public static int parseInRange(String nrText, int strengthLimit, int weakLimit) {
        String[] separated = nrText.split(" ");
        if (separated.length > 13) {
            for (String pice : separated) {
                try {
                    int level = Integer.parseInt(pice);
                    if ((level <= strengthLimit) && (level >= weakLimit)) {
                        return level;
                    }
                } catch (NumberFormatException nfe) {
                }
            }
        }
        return 99;
    }

    private static boolean isValidQuality(int rsrq) {
        // Integer.MAX_VALUE and -1 are accepted alongside the 0 to 15 range.
        return (0 <= rsrq && rsrq <= 15) || (rsrq == Integer.MAX_VALUE) || (rsrq == -1);
    }

    private static boolean isValidRssi(int rssi) {
        return (-200 <= rssi && rssi <= 300) || (rssi == Integer.MAX_VALUE) || (rssi == -1);
    }

    private static boolean isValidRssnr(int rssnr) {
        return (-20 <= rssnr && rssnr <= -3) || (rssnr == Integer.MAX_VALUE);
    }

    private static boolean isValidRsrp(int rsrp) {
        return (-140 <= rsrp && rsrp <= -40);
    }


}

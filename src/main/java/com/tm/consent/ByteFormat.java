/*
 * Turns a byte count into a short string with a binary unit (B, KB, MB or GB), picking the unit
 * from the magnitude and the digits from the requested style.
 */
package com.tm.consent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ByteFormat {
    /**
     * US symbols keep the decimal separator a dot whatever the device locale.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("#####.##", new DecimalFormatSymbols(Locale.US));
    private static DecimalFormat integerFormat = new DecimalFormat("###", new DecimalFormatSymbols(Locale.US));
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.US));

    public enum SizeUnit {
        B,
        KB,
        MB,
        GB
    }

    public enum NumberStyle {
        INTEGER,
        DECIMAL
    }

    public static String formatBytes(double num, NumberStyle style) {
        SizeUnit unit = SizeUnit.B;
        // The band is chosen on the absolute value, so negative sizes scale too; e.g. 1,536 falls
        // in the KB band and becomes 1.5.
        double absNum = Math.abs(num);
        if (absNum < 1_024) {
            unit = SizeUnit.B;
        } else if (absNum < 1_048_576) {
            num /= 1024.0;
            unit = SizeUnit.KB;
        } else if (absNum < 1_073_741_824) {
            num /= 1_048_576.0;
            unit = SizeUnit.MB;
        } else {
            num /= 1_073_741_824.0;
            unit = SizeUnit.GB;
        }

        String resultStr;
        if (style == NumberStyle.DECIMAL) {
            resultStr = decimalFormat.format(num);
        } else {
            // INTEGER style keeps one decimal below 10 for scaled units: 1,536 gives "1.5 KB",
            // 15,360 gives "15 KB", and 512 stays "512 B".
            if (unit != SizeUnit.B && num < 10) {
                resultStr = oneDecimalFormat.format(num);
            } else {
                resultStr = integerFormat.format(num);
            }
        }
        return resultStr + " " + unit.name();
    }
}

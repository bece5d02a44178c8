/*
 * Static conversion helpers: parse a string to an Integer with a fallback, find a byte in an array
 * from an offset, and render bytes as lowercase hex.
 */
package com.tm.consent;

/**
 * Helper class for type-conversion logic.
 */
public class Converters {

  public static class IntParser {

    /**
     * Returns the fallback for null or any text Integer.valueOf rejects, so "12" gives 12 but
     * "1.5" gives defaultValue.
     */
    public static Integer parseIntOrDefault(String i, Integer defaultValue) {
      if (i != null) {
        try {
          return Integer.valueOf(i);
        } catch (NumberFormatException e) {
          return defaultValue;
        }
      } else {
        return defaultValue;
      }
    }
  }

  public static class ByteArrays {

    public static int indexOfByte(byte[] data, int offset, byte value) {
      if (data != null) {
        for (int i = offset; i < data.length; i++) {
          if (data[i] == value) {
            return i;
          }
        }
      }

      return -1;
    }

    /**
     * Transform a byte array to hex-string.
     */
    static String toHex(final byte[] bytes) {
      final StringBuilder hex = new StringBuilder(2 * bytes.length);

      for (final byte b : bytes) {
        // Masking makes the byte unsigned, and values below 0x10 get a leading zero, so 0x0A
        // becomes "0a" and -1 becomes "ff".
        final int i = b & 0xFF;
        if (i < 0x10) {
          hex.append("0");
        }

        hex.append(Long.toString(i, 16));
      }

      return hex.toString();
    }
  }
}

/*
 * Static helpers for gzip compression of byte arrays, JSON array reading with fallback values,
 * SHA-1 digests, compact hex output, a bitwise CRC-64 over bytes or hex text, and XOR keystreams
 * drawn from the same CRC register. The static block precomputes, for each possible top byte of
 * the register, the register value after eight shift-and-reduce steps and the eight bits that left
 * the top. With these tables, crc64Update advances a whole byte per step and yields the same
 * keystream as the bit loop in xorKeystream. There are also helpers for fetching bytes over HTTP,
 * light JSON unescaping and a base64 payload prefixed with a digest.
 */
package com.tm.consent;

import android.util.Base64;

import com.tm.timeutil.DateUtil;
import com.tm.diagnostics.HttpUtil;
import com.tm.monitoring.Monitor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DataCodec {

    //CRC-64 parameters: initial value, polynomial and a mask for the top bit of a 64 bit value
    private static long crcSeed     = 0xffffffffffffffffL;
    private static long crcPolynomial = 0x42F0E1EBA9EA3693L;
    private static long crcTopBit   = 0x8000000000000000L;

    /**
     * Indexed by the register's top byte: crcLongTable holds the register after eight steps, and
     * crcByteTable holds the eight bits shifted out, with the first one as the highest bit.
     */
    private static long[] crcLongTable = new long[256];
    private static byte[] crcByteTable = new byte[256];

    static {
        //Create tables with 256 entries
        for (int div = 0; div < 256; div++) {
            // Only the top byte is loaded because the eight reduce decisions depend on nothing
            // else; crc64Update shifts the lower bits itself and XORs in this row.
            long shifter = (long) div << 56;
            byte keyByteVal = 0;
            for (int i = 0; i < 8; i++) {
                keyByteVal <<= 1;
                if ((crcTopBit & shifter)!=0) {
                    shifter = (shifter << 1) ^ crcPolynomial;
                    keyByteVal |= 1;
                } else {
                    shifter = (shifter << 1);
                }
            }
            crcLongTable[div] = shifter;
            crcByteTable[div] = keyByteVal;
        }
    }




    /**
     * Do gzip compression of a byte array.
     *
     * @param input
     * What to compress
     */
    public static byte[] gzipCompress(final byte[] input) {
        // Null in gives null out; if writing fails, whatever bytes already reached the buffer are
        // returned, which may be a cut-off stream.
        if (input == null) {
            return null;
        }
        GZIPOutputStream gzipOutStream = null;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        byte[] output = null;
        try {
            gzipOutStream = new GZIPOutputStream(bos);
            // write the bytes to the output stream
            gzipOutStream.write(input);
            // finish flushes the remaining deflated data and the gzip trailer; without it
            // toByteArray would lack the end of the stream.
            gzipOutStream.finish();
            output = bos.toByteArray();
        } catch (final Exception e) {
            output = bos.toByteArray();
        } finally {
            // close the streams
            closeQuietly(bos);
            closeQuietly(gzipOutStream);
        }
        return output;
    }

    public static byte[] gzipDecompress(final byte[] input) {
        if (input == null) {
            return null;
        }
        final ByteArrayInputStream bais = new ByteArrayInputStream(input);
        // The output buffer starts at ten times the input length and grows as needed.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length * 10);
        byte[] output = null;
        BufferedInputStream bis = null;
        GZIPInputStream gzipInStream = null;
        try {
            bis = new BufferedInputStream(bais);
            gzipInStream = new GZIPInputStream(bis);
            // read the bytes from the input stream
            final int buf_size = 10000;
            final byte[] buffer = new byte[buf_size];
            int len;
            while ((len = gzipInStream.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
            output = baos.toByteArray();
        } catch (final Exception e) {
            // output is set only after the whole stream is read, so corrupt or non-gzip input is
            // logged and null is returned, never partial data.
            Logger.logThrowable("RO.Tools", e, "gzip_uncompress");
        } finally {
            // close input stream and output stream
            closeQuietly(bais);
            closeQuietly(baos);
            closeQuietly(bis);
            closeQuietly(gzipInStream);

        }
        return output;
    }

    /**
     * Returns defaultValue when json is null, the key is missing or reading any element fails;
     * only a fully read array replaces it.
     */
    public static String[] getStringArray(JSONObject json, String key, String[] defaultValue) {
        String[] result = defaultValue;
        try {
            if (json != null && json.has(key)) {
                final JSONArray value = json.getJSONArray(key);
                final int count = value.length();
                final String[] values = new String[count];
                for (int i=0; i<count; i++) {
                    values[i] = value.getString(i);
                }
                result = values;
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
        return result;
    }

    /**
     * Same fallback rules as getStringArray: defaultValue unless every element was read as an int.
     */
    public static List<Integer> getIntegerList(JSONObject json, String key, List<Integer> defaultValue) {
        List<Integer> result = defaultValue;
        try {
            if (json != null && json.has(key)) {
                final JSONArray value = json.getJSONArray(key);
                final int count = value.length();
                final List<Integer> values = new ArrayList<>(count);
                for (int i=0; i<count; i++) {
                    values.add(value.getInt(i));
                }
                result = values;
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
        return result;
    }

    /**
     * A null array gives an empty JSONArray, and a failed construction is logged and also leaves
     * the empty one.
     */
    public static JSONArray toJsonArray(Object[] objects) {
        JSONArray arr = new JSONArray();
        try {
            if (objects != null) {
                arr = new JSONArray(Arrays.asList(objects));
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
        return arr;
     }

    public static byte[] sha1(byte[] input) {
        // The digest is passed through Converters.ByteArrays.toHex and returned as that string's
        // bytes, not as the raw digest; if hashing fails the result is an empty array.
        byte[] result = new byte[0];
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(input);
            result = Converters.ByteArrays.toHex(md.digest()).getBytes();
        } catch (final Exception ignored) {
        }
        return result;
    }

    public static String formatHex(long now, boolean isTimestamp) {
        if (isTimestamp) {
            return DateUtil.formatTimestamp(now);
        }
        return Long.toHexString(now);
    }

    /**
     * Writes val in the smallest width that fits, 4, 8 or 16 hex digits, and returns type shifted
     * left two bits with width code 1, 2 or 3 in the low bits. Zero writes nothing and keeps code
     * 0, and negatives are first clamped to Long.MAX_VALUE. E.g. type 1 with val 0x1234 writes
     * "1234" and returns 5.
     */
    public static byte formatCompactHex(Formatter formatter, long val, byte type) {
        if (val < 0) {
            val = Long.MAX_VALUE;
        }
        byte shiftedType = (byte) (type << 2);
        if (val > 0) {
            if (val <= 0xffff) {
                shiftedType |= 1;
                formatter.format("%04x", val);
            } else if (val <= 0xffffffffL) {
                shiftedType |= 2;
                formatter.format("%08x", val);
            } else {
                shiftedType |= 3;
                formatter.format("%016x", val);
            }
        }
        return shiftedType;
    }


    /**
     * Bitwise CRC, most significant bit first: each input bit is XORed with the register's top
     * bit, the register shifts left, and the polynomial is applied when they differ. There is no
     * final XOR, so empty input gives "ffffffffffffffff".
     */
    private static String crc64OfBytes(final byte[] byteIn) {
        final int byteLen = byteIn.length;
        long crc64Val = crcSeed;
        for (int byteIdx = 0; byteIdx < byteLen; byteIdx++) {
            byte tempVal = byteIn[byteIdx];
            //Check what we are going to xor
            for (int bitIdx = 0; bitIdx < 8; bitIdx++) {
                boolean carry = (tempVal & 0x80)!=0;  //Check the bit we are about to shift
                tempVal <<= 1;  //Left shift temp
                boolean innerVal = (crcTopBit & crc64Val)!=0;
                crc64Val = (crc64Val << 1);  //Shift the crc64Val by 1
                if (carry ^ innerVal)  //Apply the polynomial when the bits differ
                {
                    crc64Val = crc64Val ^ crcPolynomial;
                }
            }
        }
        return String.format("%016x", crc64Val);
    }

    /**
     * Format 0 reads input as hex pairs, 1 as UTF-8, and any other value uses the platform
     * charset; the CRC text then comes from crc64OfBytes.
     */
    public static String hashString(final String input, int format) {
        byte[] bytes;
        switch (format) {
            case 0: bytes = hexToBin(input);
                break;
            case 1:
                try {
                    bytes = input.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    bytes = input.getBytes();
                }
                break;
            default:
                bytes = input.getBytes();
                break;
        }
        return crc64OfBytes(bytes);
    }

    /**
     * Runs the same loop as crc64OfBytes over the hex-decoded bytes, so formatting this result
     * with %016x equals hashString(hexData, 0).
     */
    public static long crc64OfHex(final String hexData) {
        final byte[] byteIn = hexToBin(hexData);
        final int byteLen = byteIn.length;
        long crc64Val = crcSeed;
        for (int byteIdx = 0; byteIdx < byteLen; byteIdx++) {
                byte tempVal = byteIn[byteIdx];
                //Check what we are going to xor
                for (int bitIdx = 0; bitIdx < 8; bitIdx++) {
                    boolean carry = (tempVal & 0x80)!=0;  //Check the bit we are about to shift
                    tempVal <<= 1;  //Left shift temp
                    boolean innerVal = (crcTopBit & crc64Val)!=0;
                    crc64Val = (crc64Val << 1);  //Shift the crc64Val by 1
                    if (carry ^ innerVal)  //Apply the polynomial when the bits differ
                    {
                        crc64Val = crc64Val ^ crcPolynomial;
                    }
                }
        }
        return crc64Val;
    }

    /**
     * Each pair of characters becomes one byte, high nibble first, e.g. "0aFF" gives {0x0a, 0xff};
     * an odd length makes charAt(i + 1) throw.
     */
    private static byte[] hexToBin(final String hexString) {
        final int length = hexString.length();
        final byte[] output = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            output[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
                    .digit(hexString.charAt(i + 1), 16));
        }
        return output;
    }

    /**
     * Decodes the hex, XORs it with the keystream seeded by xorKey, and re-encodes it; a second
     * call with the same key restores the bytes, though letters come back uppercase.
     */
    public static String xorHexWithKey(String hexString, long xorKey) {
        byte[] input = hexToBin(hexString);
        int hexLen = input.length;
        int startVal = 0;
        xorKeystream(input, startVal, hexLen, xorKey);
        return bytesToHex(input);
    }

    /**
     * The key register runs the CRC's shift-and-reduce steps with no input mixed in. The eight top
     * bits it sheds form one key byte, first bit highest, and that byte is XORed into the data.
     * startVal + hexLen must not pass the array end. Gives the same bytes as crc64Update started
     * from the same key.
     */
    static void xorKeystream( byte[] input, int startVal, int hexLen, long xorKey) {
        // the key state advances from byte to byte
        long tempVal = xorKey;
        for (int byteIdx = startVal; byteIdx < startVal + hexLen; byteIdx++) {
            //Check what we are going to xor
            byte keyByteVal = 0;
            for (int i = 0; i < 8; i++) {
                keyByteVal <<= 1;
                if ((crcTopBit & tempVal)!=0) {
                    tempVal = (tempVal << 1) ^ crcPolynomial;
                    keyByteVal |= 1;
                } else {
                    tempVal = (tempVal << 1);
                }
            }
            input[byteIdx] = (byte) (input[byteIdx] ^ keyByteVal);
        }
    }

    public static String bytesToHex(byte[] bytes)
    {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();

        if(bytes == null)
            return null;

        int v;
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j];
            // v holds a sign-extended byte, but the 0xF0 and 0xF masks keep only its two nibbles,
            // so -1 becomes "FF".
            int leftVal = (v & 0xF0) >> 4;
            hexChars[j * 2] = hexArray[leftVal];
            int rightVal = v & 0xF;
            hexChars[j * 2 + 1] = hexArray[rightVal];
        }
        return new String(hexChars);
    }

    /**
     * Null or empty arrays are left as they are; otherwise the whole array is XORed with the
     * table-driven keystream seeded by xorKey.
     */
    public static void xorInPlace(byte[] bytes, long xorKey) {
        if (bytes != null && bytes.length > 0) {
            crc64Update(bytes, 0, bytes.length, xorKey);
        }
    }


    /**
     * Changes bytes in place: for each byte, the register's top byte picks a table row, the
     * register moves eight steps at once, and the row's key byte is XORed into the data. The end
     * is clamped to bytes.length, and the final register value is discarded.
     */
    public static void crc64Update (byte bytes[], int startVal, int length, long crc64Val)
    {
        int tableIdx;

        for (int byteIdx = startVal, endVal = Math.min(bytes.length, length + startVal); byteIdx < endVal; byteIdx++) {
            byte inputByte = bytes[byteIdx];
            // Masking with 0xFF after the cast drops the sign bits that >> brings in when the
            // register is negative.
            tableIdx = ((int) (crc64Val >> 56)) & 0xFF;
            crc64Val = (crc64Val << 8) ^ crcLongTable[tableIdx];
            bytes[byteIdx] = (byte) (inputByte ^ crcByteTable[tableIdx]);
        }
    }


    /**
     * Scales to millionths of a degree and truncates toward zero, e.g. 48.1234567 becomes
     * 48123456; latitude goes in the low 32 bits and longitude in the high 32.
     */
    public static long packLatLon(double aLat, double aLon) {
        return packInts((int) (aLat * 1e6), (int) (aLon * 1e6));
    }
    public static long packInts(int aInt1, int aInt2) {
        // Masking aInt1 stops its sign extension from filling the high half: packInts(-1, 0) gives
        // 0x00000000FFFFFFFF.
        return (long) aInt2 << 32 | aInt1 & 0xFFFFFFFFL;
    }

    public static void closeQuietly(Closeable aCloseable) {
        if (aCloseable != null) {
            try {
                aCloseable.close();
            } catch (IOException e) {
                // Nothing, Nothing will happen.
            }
        }
    }

    public static byte[] decodeBytes(String dataUrl) {
        return decodeBytesLimited(dataUrl, -1);
    }

    public static byte[] decodeBytesLimited(String dataUrl, int maxSizeBytes) {
        byte[] result;
        try {
            // Any exception from the request is logged and turns into an empty array.
            result = HttpUtil.getRequest(dataUrl, "", maxSizeBytes);
        } catch (Exception e) {
            Monitor.logError(e);
            result = new byte[0];
        }
        return result;
    }

    /**
     * Unescaping \" first exposes the quote-brace pairs that the next two steps remove, so the
     * quoted text "{\"a\":1}" becomes {"a":1}; the replacements are textual and also act inside
     * string values.
     */
    public static String unescapeJson(String input)
    {
        input = input.replace("\\\"", "\"");
        input = input.replace("\"{","{");
        return input.replace("}\"", "}");
    }

    /**
     * Base64-encodes data without line breaks and prefixes the first 16 bytes of sha1 of the
     * encoded text plus a fixed suffix, giving 16 + encoded-length bytes. If sha1 returns an empty
     * array the copy throws and null is returned.
     */
    public static byte[] base64WithChecksum(String data) {
        final byte[] config = Base64.encode(data.getBytes(), Base64.NO_WRAP);
        byte[] result = null;
        try {
            final String checksumKey = new String(config) + "<CONFIG_SALT>";
            final byte[] checksum = sha1(checksumKey.getBytes());
            result = new byte[16 + config.length];
            System.arraycopy(checksum, 0, result, 0, 16);
            System.arraycopy(config, 0, result, 16, config.length);
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String prefixWithId(String value) {
        return Monitor.getPackageName() + "_" + value;
    }


}

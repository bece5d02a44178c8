package com.tm.diagnostics;

import android.util.Base64;

import com.tm.config.ConfigLoader;
import com.tm.config.NetPerformConfig;
import com.tm.consent.DataCodec;
import com.tm.consent.Logger;
import com.tm.monitoring.Monitor;
import com.tm.prefs.MessageCounters;
import com.tm.prefs.PrefsKeys;
import com.tm.ims.ServiceRegistry;
import com.tm.wifi.WifiInfoSnapshot;
import com.tm.connectivity.NetworkUtil;
import com.tm.sysprops.SystemPropertyReader;
import com.tm.timeutil.DateUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.Formatter;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReportEncoder {
    private static final String MAGIC_KEY = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";

    static int sessionId() {
        int seed = Monitor.getLastVersionCode();
        if (seed < 0 || seed > 0x1000) {
            seed = 0x1000;
        }
        int id = 14715904 + seed;
        PrefsKeys.setSchemeId(id);
        return id;
    }

    static String buildReport(String opaque, boolean isCompressed, boolean isEncrypted, boolean includeCounters, MessageCounters counters, TxFlags txFlags, UploadConfig.UploadType uploadType) {
        NetPerformConfig config = Monitor.getConfiguration();

        // Ensure counters are valid. Additionally, only report the counters if requested.
        final boolean reportCounters = includeCounters && counters != null;

        Formatter formatter = null;
        try {
            final StringBuilder result = new StringBuilder();

            // build the header
            StringBuilder ret = new StringBuilder();
            ret.append("00E6");
            formatter = new Formatter();
            formatter.format("%08X", sessionId());
            ret.append(formatter.toString());
            if (isCompressed) {
                ret.append("1");
            } else {
                ret.append("0");
            }
            if (isEncrypted) {
                // 2 for a random AES key wrapped with RSA
                ret.append("2");
            } else if (isEncrypted) {
                // 1 for the static key
                ret.append("1");
            } else {
                ret.append("0");
            }
            ret.append("A3");

            // build the T/L/V structures
            StringBuilder tlv_data = new StringBuilder();

            // upload type
            tlv_data.append(appendField("10", String.format("%02X", uploadType.getCode())));
            // always zero
            tlv_data.append(appendField("11", "00000000"));
            // message number
            tlv_data.append(appendField("12", String.format("%04X", txFlags.getMessageNumber())));
            if (reportCounters) {
                // tx attempts
                tlv_data.append(appendField("13", String.format("%02X", txFlags.getTxAttempted())));
                // Amount of successfully sent reports
                tlv_data.append(appendField("14", String.format("%04X", counters.getMessagesSuccess())));
                // Amount of failed report attempts
                tlv_data.append(appendField("15", String.format("%04X", counters.getMessagesFailed())));
                // Amount of dropped report attempts
                tlv_data.append(appendField("16", String.format("%04X", counters.getMessagesDropped())));
            }
            // random id
            tlv_data.append(appendField("17", PrefsKeys.getRandomId2()));
            // random id
            tlv_data.append(appendField("18", PrefsKeys.getRandomId3()));
            tlv_data.append(buildLocationFields());
            // 16 digit hex config id
            tlv_data.append(appendField("1B", String.format("%016X", config.getConfigId())));
            try {
                tlv_data.append(appendField("1C", encodeField(Monitor.getAppLabel())));
            } catch (Exception e) {
            }
            try {
                tlv_data.append(appendField("1D", encodeField(Monitor.getVersionName())));
            } catch (Exception e) {
            }
            try {
                tlv_data.append(appendField("1E", encodeField(String.valueOf(Monitor.getVersionCode()))));
            } catch (Exception e) {
            }
            try {
                tlv_data.append(appendField("1F", encodeField(Monitor.getPackageName())));
            } catch (Exception e) {
            }
            // library name
            try {
                String libraryName = encodeField(config.getLibraryName());
                if (libraryName != null && libraryName.length() > 0) {
                    tlv_data.append(appendField("20", libraryName));
                }
            } catch (Exception e) {
            }
            // build number
            try {
                tlv_data.append(appendField("21", String.format("%08X", Monitor.getConfiguration().getBuildNumber())));
            } catch (Exception e) {
            }
            // config id
            try {
                tlv_data.append(appendField("22", String.format("%016X", ConfigLoader.getConfigId())));
            } catch (Exception e) {
            }
            try {
                tlv_data.append(appendField("25", String.format("%02X", config.isProduction() ? 0x01 : 0x00)));
            } catch (Exception e) {
            }

            String len = ReportEncoder.blockLength(tlv_data.toString());
            DataCodec.closeQuietly(formatter);

            String crc_data = ret.toString() + len + tlv_data.toString();
            String hashStr = DataCodec.hashString(crc_data, 0).toUpperCase();
            long hashvalCrc64 = DataCodec.crc64OfHex(crc_data);
            tlv_data = new StringBuilder(DataCodec.xorHexWithKey(tlv_data.toString(), hashvalCrc64));

            result.append(ret.toString()).append(len).append(tlv_data.toString()).append("").append(hashStr);
            byte[] byte_data = opaque.getBytes("utf-8");
            if (isCompressed) {
                byte_data = DataCodec.gzipCompress(byte_data);
            }
            if (isEncrypted) {
                byte_data = encryptWithKey(byte_data, true);
            }
            result.append(toBase64(byte_data));
            return result.toString();
        } catch (Throwable th) {
            return "00E00B0000" + DateUtil.formatDate(new Date()) + "b{exception{" + th.toString() + "}}";
        } finally {
            DataCodec.closeQuietly(formatter);
        }
    }

    private static String blockLength(String str) {
        return String.format("%04X", (str.length() + 0) / 2);
    }

    private static String appendField(String str, String str2) {
        return str + String.format("%02X", str2.length() / 2) + str2;
    }

    private static String encodeField(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        value = value.trim();
        if (value.length() > 100) {
            value = value.substring(0, 100);
        }
        return DataCodec.bytesToHex(value.getBytes());
    }

    static String deviceId() {
        int hasImei;
        int hasMac;
        int hasSerial;
        NetPerformConfig config = Monitor.getConfiguration();
        if (!config.isKeyY1()) {
            return String.format("%016x", 0L);
        }


        String uniqueId = PrefsKeys.getDeviceId();
        if (uniqueId.length() != 0) {
            return DataCodec.hashString(uniqueId, 1);
        }

        hasImei = 0;
        String imei = "";
        if (Monitor.getPermissionChecker().hasPhoneStatePermission()) {
            try {
                imei = ServiceRegistry.getTelephonyApi().getImei();
                imei = normalizeId(imei);
                if (imei.length() >= 14) {
                    hasImei = 1;
                    imei = imei.substring(0, 14);
                }
            } catch (Exception e) {
                Logger.logErrorFor(ReportEncoder.class, e);
            }
        }

        hasMac = 0;
        String mac = "";
        try {
            WifiInfoSnapshot wifi = ServiceRegistry.getWifiApi().getConnectionInfo();
            if (wifi != null) {
                mac = wifi.getMacAddress();
            }
            mac = normalizeId(mac);
            if (mac.length() >= 12) {
                hasMac = 1;
            }
        } catch (Exception e) {
            Logger.logErrorFor(ReportEncoder.class, e);
        }

        hasSerial = 0;
        String serial = "";
        try {
            serial = SystemPropertyReader.getProperty("ro.serialno");
            serial = normalizeId(serial);
            if (serial.length() >= 8) {
                hasSerial = 1;
            }
        } catch (Exception e) {
            Logger.logErrorFor(ReportEncoder.class, e);
        }

        if (hasImei != 0) {
            uniqueId = "imei" + imei;
            PrefsKeys.setDeviceId(uniqueId);
            return DataCodec.hashString(uniqueId, 1);
        }
        if (hasMac != 0) {
            uniqueId = "mac" + mac;
            PrefsKeys.setDeviceId(uniqueId);
            return DataCodec.hashString(uniqueId, 1);
        }
        if (hasSerial != 0) {
            uniqueId = "serial" + serial;
            PrefsKeys.setDeviceId(uniqueId);
            return DataCodec.hashString(uniqueId, 1);
        }
        SecureRandom rnd = new SecureRandom();
        byte[] rand_bytes = new byte[8];
        rnd.nextBytes(rand_bytes);
        PrefsKeys.setDeviceId(DataCodec.bytesToHex(rand_bytes));
        return DataCodec.bytesToHex(rand_bytes);
    }

    private static String normalizeId(String s) {
        String[] special = {":", " ", ".", "_", "-"};
        for (int i = 0; i < 5; i++) {
            try {
                s = s.replaceAll(special[i], "");
            } catch (Exception e) {
            }
        }
        return s.trim().toLowerCase();
    }

    private static String buildLocationFields() {
        try {
            String cid = formatCellField(ServiceRegistry.getTelephonyApi().getNetworkOperator());
            String lac = formatCellField(NetworkUtil.getSimIdentity().getOperator());
            return appendField("19", cid) + appendField("1A", lac);
        } catch (Exception e) {
            Logger.logErrorFor(ReportEncoder.class, e);
            return appendField("19", "00000000") + appendField("1A", "00000000");
        }
    }

    private static String formatCellField(String s) {
        try {
            int a = Integer.parseInt(s.substring(0, 3));
            int b = Integer.parseInt(s.substring(3));
            return String.format("%04X%04X", a, b);
        } catch (Exception e) {
            Logger.logErrorFor(ReportEncoder.class, e);
            return "00000000";
        }
    }

    static String encryptPayload(String plaintext) {
        try {
            byte[] data = plaintext.getBytes("utf-8");
            data = DataCodec.gzipCompress(data);
            data = encryptWithKey(data, false);
            return "_11" + toBase64(data);
        } catch (Exception e) {
            Logger.logErrorFor(ReportEncoder.class, e);
            return plaintext;
        }
    }

    static String decryptPayload(String encrypted) {
        try {
            if (encrypted.startsWith("_11")) {
                byte[] data = fromBase64(encrypted.substring(3));
                data = decryptWithKey(data);
                data = DataCodec.gzipDecompress(data);
                return new String(data, "utf-8");
            }
            byte[] data = fromBase64(encrypted);
            data = DataCodec.gzipDecompress(data);
            return new String(data, "utf-8");
        } catch (Exception e) {
            Logger.logErrorFor(ReportEncoder.class, e);
            return encrypted;
        }
    }

    private static String toBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] fromBase64(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    public static byte[] encryptWithKey(byte[] data, boolean generateRandomKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidKeySpecException {
        byte[] privateKey = null;
        byte[] publicKey = null;
        if (generateRandomKey == false) {
            privateKey = Base64.decode(MAGIC_KEY, Base64.NO_WRAP);
        } else {
            // we need to generate a random 256 bit key
            privateKey = new byte[32];
            SecureRandom srng = new SecureRandom();
            srng.nextBytes(privateKey);
            byte[] publicKeyModulus = Base64.decode(
                    "yG22dzujL5c/a8ZtR25EUVZa/mBDvQ7Nnqnhhchh+X1TfmHOPyeWJ8GU+gXMxdK5lIU++9TQx3nrqU8oz3Tg9hC3mVpcktDi/Fm3DNhNAoNWPTt8+rrr7Xe47ABRUmC49crMRSxXK0uDKmEuoeniW3y9LFnPBt3qdHGCconB99gyVMV+qRYLyNGPgOBLmN5iEODjBIgxwJ3pXHJL5F893jE0XE7sACX11kriZa6yDsvFQnvXlD9g+6AMprsw46nlOg4hPkbEUJxZRQTdjEjVYOPcyysIwueL6hkjH2Y596zeOZMnxjhupc6DadjkQepJ73K1uKsuGWiRzPcWPUjeIQ==",
                    Base64.NO_WRAP);
            byte[] publicKeyExpo = Base64.decode("AQAB", Base64.NO_WRAP);
            BigInteger modulus = new BigInteger(1, publicKeyModulus);
            BigInteger exponent = new BigInteger(1, publicKeyExpo);
            RSAPublicKeySpec rsakeyspec = new RSAPublicKeySpec(modulus, exponent);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey rsaKey = factory.generatePublic(rsakeyspec);
            Cipher rsacipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsacipher.init(Cipher.ENCRYPT_MODE, rsaKey);
            publicKey = rsacipher.doFinal(privateKey);
        }
        SecretKeySpec aeskey_o = new SecretKeySpec(privateKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, aeskey_o);
        byte[] encrypted = cipher.doFinal(data);
        byte[] iv = cipher.getIV();
        ByteArrayOutputStream encrypted_data = new ByteArrayOutputStream();
        if (publicKey != null) {
            encrypted_data.write(publicKey);
        }
        encrypted_data.write(iv);
        encrypted_data.write(encrypted);
        byte[] edat = encrypted_data.toByteArray();
        DataCodec.closeQuietly(encrypted_data);
        return edat;
    }

    public static byte[] decryptWithKey(byte[] data) {
        byte[] iv;
        byte[] aeskeybytes = null;
        byte[] decryptedData = null;
        aeskeybytes = Base64.decode(MAGIC_KEY, Base64.NO_WRAP);
        SecretKeySpec aesKey = new SecretKeySpec(aeskeybytes, "AES");
        if (data == null || data.length <= 16) {
            return decryptedData;
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            iv = new byte[16];
            System.arraycopy(data, 0, iv, 0, 16);

            int datalen = data.length - 16;
            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
            decryptedData = cipher.doFinal(data, 16, datalen);
        } catch (Exception e) {
            Logger.reportError("MessageEncoder", e);
        }
        return decryptedData;
    }

    public static long hashToLong(String opaque) {
        try {
            if (opaque == null || opaque.length() == 0) {
                return 0;
            }
            byte[] opaque_data = opaque.getBytes("utf-8");
            byte[] hash_data = new byte[opaque_data.length + 8];

            System.arraycopy(opaque_data, 0, hash_data, 0, opaque_data.length);
            int pos = opaque_data.length;
            hash_data[pos++] = (byte) 0x83;
            hash_data[pos++] = (byte) 0xb2;
            hash_data[pos++] = (byte) 0x61;
            hash_data[pos++] = (byte) 0xd8;
            hash_data[pos++] = (byte) 0x9b;
            hash_data[pos++] = (byte) 0xba;
            hash_data[pos++] = (byte) 0xc4;
            hash_data[pos++] = (byte) 0x19;

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(hash_data);
            byte[] digest = md.digest();

            long hashval = 0;
            for (int i = 0; i < 7; i++) {
                hashval |= (long) (digest[i] & 0xff) << (i * 8);
            }
            return hashval;
        } catch (Exception e) {
            Logger.reportError("MessageEncoder", e);
        }
        return 0;
    }
}

/*
 * Builds the SDK configuration from an encoded JSON payload, which comes either from an asset file
 * or from a blob that ConfigSelector picks for the app and environment. When a stored remote
 * config decodes and validates, it then replaces that configuration. Every payload passes through
 * decodeJson: Base64 decoding, a 4-byte big-endian header word, a branch on security mode (plain,
 * RSA-unwrapped AES key, or RSA-signed AES key), optional gzip, then JSON parsing. parseConfig
 * checks the header OS and version before and after ConfigParser runs. The embedded config's id is
 * kept in a static field that every load call overwrites.
 */
package com.tm.config;

import android.content.Context;
import android.util.Base64;

import com.tm.consent.DataCodec;
import com.tm.consent.Logger;
import com.tm.consent.StoredFiles;
import com.tm.monitoring.Monitor;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Configuration loader.
 *
 * Loads the default configuration from an assets file or an embedded profile.
 * Then it loads the downloaded configuration file, if present.
 */
public class ConfigLoader
{
	// Id of the embedded config
	private static long configId;

	/**
	 * Loads the configuration.
	 *
	 * @throws Exception
	 *             errors during loading configuration
	 */
	public static NetPerformConfig loadFromAsset(final Context context, final String configAssetName) throws Exception
	{
		// A missing or unreadable asset throws here instead of returning null, because
		// readAssetBytes turns a null read into an IOException.
		return loadWithRemoteOverride(context, decodeJson(readAssetBytes(context, configAssetName)));
	}

	public static NetPerformConfig loadForEnvironment(final Context context, final NetPerformContext.NetPerformEnvironment environment) throws Exception
	{
		final String encoded = new ConfigSelector().selectEncodedConfig(context, environment);
		// A null or empty blob means no profile matched this package and environment, and the
		// caller gets null rather than an exception.
		if (encoded != null && encoded.length() > 0)
			return loadWithRemoteOverride(context, decodeJson(encoded.getBytes()));
		return null;
	}

	private static NetPerformConfig loadWithRemoteOverride(final Context context, JSONObject json) throws NetPerformException
	{
		// Failures in the embedded config propagate to the caller, while remote-config failures
		// below are only logged.
		NetPerformConfig config = parseConfig(json);
		Logger.logDebug("RO.Config", "Successfully loaded embedded config.");

		// Recorded before the remote override, so getConfigId reports the embedded id even when a
		// remote file replaces the config.
		configId = config.getConfigId();

		// Any remote failure is logged through Monitor, and the embedded config returned above
		// stays in effect.
		try
		{
			JSONObject remoteJson = loadRemoteConfig(context);
			if (remoteJson != null)
			{
				// The remote file replaces the whole config object; no values carry over from the
				// embedded one.
				config = parseConfig(remoteJson);
				Logger.logDebug("RO.Config", "Successfully loaded remote config file and updated local config.");
			}
		}
		catch (Exception e)
		{
			Monitor.logError(e);
		}

		return config;
	}

	static NetPerformConfig parseConfig(JSONObject json) throws NetPerformException
	{
		// optInt yields 0 when the key is absent, so a file without a version fails isValidOs and
		// is rejected.
		final int version = readVersion(json);
		if (!isValidOs(json, version))
			throw new NetPerformException("Invalid OS for config.");
		final ConfigParser parser = new ConfigParser();
		final NetPerformConfig config = parser.parse(json);
		// The version check runs after parsing because it needs the sdk compat string that only
		// the parsed config exposes.
		if (!isValidVersion(version, config))
			throw new NetPerformException("Invalid config file version for NetPerform SDK");
		return config;
	}

	static boolean isValidVersion(final int version, final NetPerformConfig config)
	{
		if (config == null)
			return false;
		// Only header versions 3 and up can pass. The compat string must be non-empty and a prefix
		// of getSdkVersion: "7.0" and "7" accept "7.0.4", "7.1" rejects it, and an exception from
		// the getters yields false.
		if (version >= 3)
		{
			try
			{
				final String sdkCompat = config.getSdkCompat().trim();
				final String sdkVersion = config.getSdkVersion().trim();
				return sdkCompat.length() > 0 && sdkVersion.startsWith(sdkCompat);
			}
			catch (Exception e)
			{
				Monitor.logError(e);
				return false;
			}
		}
		return false;
	}

	static boolean isValidOs(final JSONObject json, final int version)
	{
		// The OS value is trimmed and compared case-insensitively, so " Android " passes; versions
		// below 2 always fail.
		if (version >= 2)
			return json.optString("header.os").trim().equalsIgnoreCase("android");
		return false;
	}

	private static int readVersion(final JSONObject json)
	{
		// The key is looked up literally as "header.version" at the top level, not as a nested
		// header object.
		return json.optInt("header.version");
	}

	/**
	 * @return the configId
	 */
	public static long getConfigId()
	{
		// Stays 0 until a load call has parsed an embedded config.
		return configId;
	}

	/**
	 * Decodes an encoded JSON config.
	 *
	 * @param encoded
	 *            encoded data
	 * @return decoded data
	 * @throws Exception
	 *             throws decoding errors
	 */
	public static JSONObject decodeJson(final byte[] encoded) throws Exception
	{
		// decodePayload returns null for empty input or a failed signature, and new String(null)
		// then throws, so callers see an exception rather than a null object. Bytes are read with
		// the platform default charset.
		final byte[] result = decodePayload(encoded);
		final String raw = new String(result);
		return new JSONObject(raw);
	}

	/**
	 * After Base64 decoding, the first 4 bytes are the header word and everything after them is
	 * the payload that the security-mode branches below interpret.
	 */
	private static byte[] decodePayload(final byte[] encoded) throws Exception
	{
		byte[] header = null;
		byte[] data = null;

		int security = -1;
		int compression = 0;

		if (encoded != null && encoded.length > 0)
		{
			header = Base64.decode(encoded, Base64.NO_WRAP);
			// Decoded input shorter than 4 bytes makes the copies below throw.
			final int headerLen = (header.length - 4);
			final byte[] headerArr = new byte[4];
			System.arraycopy(header, 0, headerArr, 0, headerArr.length);
			// Header word: lower 16 bits security mode, upper 16 bits flags
			final int headerInt = readIntBigEndian(headerArr, 0);
			// A negative word (top bit set) leaves security at -1 and compression at 0, so no
			// branch matches and the payload comes back unchanged.
			if (headerInt >= 0)
			{
				// Example: header bytes 00 01 00 03 give 0x00010003, so security is 3 and
				// compression is 1, and the payload is verified, decrypted and then gunzipped.
				// Mode 0 never reads flags, so it is never decompressed.
				security = (headerInt & 0xFFFF);
				if (security >= 1 && security <= 3)
					compression = ((headerInt & 0xFFFF0000) >> 16);
			}
			data = new byte[headerLen];
			System.arraycopy(header, 4, data, 0, data.length);
		}

		// A header with no payload bytes yields null.
		if (data == null || data.length <= 0)
			return null;

		// Modes 0 and 1 pass the payload to crc64Update with a fixed 64-bit constant and then
		// carry on with the same array.
		if (security >= 0 && security <= 1)
			DataCodec.crc64Update(data, 0, data.length, -8526607216885045059L);
		else if (security == 2)
		{
			// Mode 2 layout: 256 bytes of RSA-wrapped AES key, then a 16-byte IV, then the
			// ciphertext.
			final byte[] data_key = new byte[256];
			System.arraycopy(data, 0, data_key, 0, 256);

			final Cipher asycCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			asycCipher.init(Cipher.UNWRAP_MODE, getPublicKey());
			final Key secret = asycCipher.unwrap(data_key, "AES", Cipher.SECRET_KEY);
			final int datalen = data.length - 256;
			// Decryption runs only if there is at least one byte after the 16-byte IV.
			if (datalen > 16)
			{
				try
				{
					final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
					final byte[] vectorb = new byte[16];
					System.arraycopy(data, 256, vectorb, 0, vectorb.length);
					cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(vectorb));
					data = cipher.doFinal(data, 256 + vectorb.length, datalen - vectorb.length);
				}
				catch (final Exception e)
				{
					Logger.reportError("RO.Config", e);
				}
			}
		}
		else if (security == 3)
		{
			// Mode 3 layout: 256-byte signature, 32-byte key, 16-byte IV, then ciphertext; for
			// example, a 1000-byte payload leaves filelen 696.
			int filelen = data.length - 256 - 32 - 16;

			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(getPublicKey());
			// The signature covers everything after itself (key, IV and ciphertext); a mismatch
			// returns null, which makes decodeJson throw.
			sig.update(data, 256, filelen + 32 + 16);
			if (!sig.verify(data, 0, 256))
				return null;

			final byte[] secretKeyB = new byte[32];
			System.arraycopy(data, 256, secretKeyB, 0, 32);

			// The 32 key bytes pass through crc64Update with the same constant before being used
			// as the AES key.
			DataCodec.crc64Update(secretKeyB, 0, secretKeyB.length, -8526607216885045059L);
			final SecretKeySpec secret = new SecretKeySpec(secretKeyB, "AES");

			if (filelen > 0)
			{
				try
				{
					final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
					final byte[] vectorb = new byte[16];
					System.arraycopy(data, 256 + 32, vectorb, 0, vectorb.length);
					cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(vectorb));
					data = cipher.doFinal(data, 256 + 32 + vectorb.length, filelen);
				}
				catch (final Exception e)
				{
					Logger.reportError("RO.Config", e);
					// A decryption failure in mode 3 yields null instead of returning the
					// undecrypted bytes.
					return null;
				}
			}
		}

		// Bit 0 of the header flags marks a compressed payload
		if ((compression & 1) != 0)
			data = DataCodec.gzipDecompress(data);

		return data;
	}

	/**
	 * Builds the RSA public key from an embedded modulus and exponent. Both are read as unsigned
	 * big-endian integers through BigInteger(1, ...), and any failure is logged and yields null.
	 */
	private static PublicKey getPublicKey()
	{
		try
		{
			final byte[] modulusb = Base64.decode(
					"7tydV3JxSRlo/yOCiCMi1v48udMGUw/wMQZm8LhlNAfSXv0JbIVHtgMETN+CKoec7oTwbWE5+0WuOn4+4y5qrhNSXbisHr9liBrk5c9cx+pJHYqQe7ECVWhJiCKihEhrWJ1Ick76VaBnG/JOTMNJaSP5OY57bl2r4PXqqaoEnmWvYu+NMr0oE2C/73bPFUiXisaBrOV0KhsprzIK4htPyX2Wz9ZTlZZmxCKmwB055dm0ZMAMbcH+kLgS1egyYVL+7OqcrgfnI48iPVYm8KZPo29d7FsACUqosq2cvDgL26aBjbr79t4y3dAK+daJqOGe6x8YpyN6yIzHSBpZrhMDvw==",
					Base64.NO_WRAP);
			final byte[] exponentb = Base64.decode("AQAB", Base64.NO_WRAP);
			final BigInteger modulus = new BigInteger(1, modulusb);
			final BigInteger exponent = new BigInteger(1, exponentb);
			final KeyFactory factory = KeyFactory.getInstance("RSA");
			final RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
			return factory.generatePublic(spec);
		}
		catch (final Exception e)
		{
			Logger.reportError("RO.Config", e);
		}
		return null;
	}

	/**
	 * Folds up to four bytes into an int, most significant first: {00, 01, 00, 03} gives 65539,
	 * and fewer bytes give a smaller value.
	 */
	private static int readIntBigEndian(final byte[] byteArr, final int offset)
	{
		int result = 0;
		for (int i = 0; i < 4 && i + offset < byteArr.length; ++i)
			result = (result << 8) | (byteArr[i] & 0xFF);
		return result;
	}

	private static byte[] readAssetBytes(final Context context, String fileName) throws Exception
	{
		// AssetManager.open throws IOException for a missing asset, and a null read is turned into
		// one as well.
		byte[] result = StoredFiles.readStream(context.getAssets().open(fileName));
		if (result == null)
			throw new IOException();
		return result;
	}

	private static JSONObject loadRemoteConfig(final Context context)
	{
		try
		{
			// Null data means no stored remote file, and the embedded config is kept.
			byte[] data = StoredFiles.readFromContext(context, "ro_core_rem.cfg");
			return data != null ? decodeJson(data) : null;
		}
		catch (Exception e)
		{
			Monitor.logError(e);
			return null;
		}
	}
}

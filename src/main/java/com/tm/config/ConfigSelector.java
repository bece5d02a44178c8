/*
 * Picks the encoded config blob that matches the running app's package name and the requested
 * environment. Package names are never compared in plain form for production: the name's bytes are
 * XORed with a fixed 64-bit key through DataCodec, Base64-encoded, and compared with the keys of
 * the profile map from EncodedConstants. Each map value holds a production and a pre-production
 * blob. Production needs an exact match, while pre-production matches decoded keys as prefixes and
 * otherwise falls back to a built-in blob; any failure yields null.
 */
package com.tm.config;

import android.content.Context;
import android.util.Base64;

import com.tm.connectivity.SystemStats;
import com.tm.consent.DataCodec;
import com.ixvoza.netperform.NetPerformContext;

import java.util.LinkedHashMap;

class ConfigSelector
{
	/**
	 * The same key both encodes package names for comparison and decodes map keys in decodeKey.
	 */
	private final long xorKey = 4549173055460286868L;
	// Keys are XOR-obfuscated, Base64-encoded package names
	private final LinkedHashMap<String, EncodedConstants.StringPair> profiles;

	ConfigSelector()
	{
		// The map comes from EncodedConstants as a LinkedHashMap, so iteration follows that
		// insertion order and the first matching prefix wins in the pre-production search.
		profiles = new EncodedConstants().entries();
	}

	String selectEncodedConfig(final Context context, final NetPerformContext.NetPerformEnvironment environment)
	{
		try
		{
			final String packageName = context.getApplicationContext().getPackageName();
			// An empty or missing package name cannot match any entry, so nothing is selected.
			if (packageName == null || packageName.length() == 0)
				return null;
			switch (environment)
			{
			case PRODUCTION:
				return findProductionBlob(packageName);

			case PRE_PRODUCTION:
				return findPreProductionBlob(context, packageName);
			default:
				break;
			}
		}
		catch (final Exception ignored)
		{
		}
		// Reached for any other environment and after any exception, which is swallowed.
		return null;
	}

	private String findProductionBlob(final String packageName)
	{
		// getBytes uses the platform default charset, which has to match how the map keys were
		// produced.
		final byte[] packageBytes = packageName.getBytes();
		DataCodec.xorInPlace(packageBytes, xorKey);
		final String encodedPackageName = new String(Base64.encode(packageBytes, Base64.NO_WRAP));
		// Exact match on the encoded form, so a package only gets a production blob if it appears
		// verbatim in the map.
		for (final String appName : profiles.keySet())
			if (encodedPackageName.equals(appName))
				return profiles.get(appName).getFirst();
		return null;
	}

	private String findPreProductionBlob(final Context context, final String packageName)
	{
		final byte[] packageBytes = packageName.getBytes();
		DataCodec.xorInPlace(packageBytes, xorKey);
		final String encodedPackageName = new String(Base64.encode(packageBytes, Base64.NO_WRAP));

		// In non-debuggable builds, a package with an exact production entry gets null here;
		// debuggable builds skip this check.
		if (!SystemStats.isDebuggable(context))
			for (final String appName : profiles.keySet())
				if (encodedPackageName.equals(appName))
					return null;

		// Prefix match on decoded keys: a key decoding to "com.example" also matches
		// "com.example.debug".
		for (final String appName : profiles.keySet())
			if (packageName.startsWith(decodeKey(appName)))
				return profiles.get(appName).getSecond();

		// Fallback blob for pre-production when no key prefix matches the package name.
		return "AAEAA5OvV8nj0RgcF3LYPUkRQDf8Bux9DCA6g6GThoSOH4fEEkMNGlLnK6dx+C7APipBmqRVUDiKoOsythdgkRXOFAzADVf3AP4bLIFI35uzZ/KDtlHrRcXYxiXwp0qCz8ukIpFyQUcKjY04EDBoH0LRJHoIY0KGw0Vewqkut3bumDH2VH9cgB52OrDMqxjS4X0RH1EPLpMWE+1FYAy28DoJQW7m2gtvgNRuLpZ95uSSZDWaqUKGAk8qrYFN28WB7XfQI6bPcfNNy3+PCwDgZKkcXG1ng8qqtQ8lbIqIiFCZ4jnCczno+VZw1EjwjKqV+A24AvrH6U2RxFY4uQOSOm64JMGrb7QSGqCrk1xGyHICKlF25agJl2S5jHmbnCjr13Z0guvPeTAh8SSs0qGJeLNH4gj0/hCieA/WCV+sZwGmGkAWSop0mka+1cl5Qcdp+FJSa840L5jf0Kl/PKMBG++ByZVMgSmMMgg064CzqRG5Mw9jGMUuwnI9K/hBmNSKz/BiteEMVzSy1zIbIRijx3pFkwNLyJRDUl4897JtDjA3xMEqCAykUspxccsmK6HfLo7D3cK6aSdN6JA3kZaYD+hOWrjkqst3e8v+F62L4OdL/Dt04+QjJ14eviLqz1tiNm89Vjkfwts3ZJFjkEQfSdEzbwr8had2oPQ+JA4nXU7PsGi47WQcBAkVE6j3WOCyese2aDrmfUSv6zPjuarDIvAcy2sGEqKT39jajcgvnmcPoB2D97KqPnkIS16nKST00M2O+3WOpTYagoM/WMXVSiVJ+u5cg0/apZsI0+kAANltmQ63WjWBcuT+Piq8FT3wk6YOqDHgwqBJLBvvl0Co5VCU2BIcEgFVxDOzIkJO0uLdzP6TRPzbkP/b9MfhJKwRSuczH2Ui3GJ56Zib2x5FEQyWAmq8SUiyaAPxJ8AhOmMhXpoa48bbpVh7XtzZuupn4PmqrC56thdKiMmC4l1HLZtSW1M2qaJBr+wxSwEugfUH2tzCU4Ozu/C1I54wJdVTLGQ5o2E73KAQYGPssWSBSFXfsByJb7rGBFMAyW36urNolTHNgZM5gz4muLHbhxElLgcZRsjjawbQNWv+hfCf2/WFKZ1s8yPL+1y0W8H+t5ZA4vIAfa4YptOeVuomIGbdddsahJ+yMdB24Qvl0im2OYQTW/SYkwVwOxcFl1kUS+YSUUbpASAJ8sp7EpkMFRkX3Ms/saQcQvLei/t7Qronny8wE6HounuY1b24qzzGm6KFzuN56UkAU66FsmCBZodQ96cjg5A0Q3nPBAWSFEoKg1DlHsfskYcI3AA0S4wg1TY3ZDzCo5lIiKUeva6V1X9Bf1mlC7nOMFwvPrrUXddroDUGMycOZ8tQjHoIUig3gZq4zBp/hN1N+z38t9U53XvoPjcOMDLz98CQr5JXSuI9Q5VrhhZRn0r97Rh2ExwN4gvNYHlqest8Du2M2AEaqwGplbxUQFydg8E1VbzxRyrgZFhmWfW9bifEs+h1IlrNAHd23V83cXk8CTXBN1ZvHPFrbbj86sY5noMqRR2KEsm1nDhlaHA9BP4gGoGDRsy4ITLexhffnjXFvR0AYBo+6siVPVdjqrOmn9RxzIC47YxeNsbe90WOL7v8vhz3X0lH7u9OhNT6qNK3XnSyAmDKAadcODf2Xb/D8c/s6ODb0QXsSXRMFhhpZyLBllBE7c/svzjkPy6Mw/2IwPlbwuLUM+kORQIQCyGQWNvuaJwMhuweVEsvE1nfjfYs3oKxvkkK/d7rKGqi9I8ZImGMrWoJzVU5qrOrZFPoJXL+y7hvGD4cUpvSZMR6UpMnYS7f0IoUh1QfQ/KR";
	}

	/**
	 * Reverses the encoding in findProductionBlob, turning a map key back into a plain package
	 * name.
	 */
	private String decodeKey(final String key)
	{
		final byte[] keyBytes = Base64.decode(key, Base64.NO_WRAP);
		DataCodec.xorInPlace(keyBytes, xorKey);
		return new String(keyBytes);
	}
}

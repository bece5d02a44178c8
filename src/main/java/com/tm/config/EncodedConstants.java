package com.tm.config;

import java.util.LinkedHashMap;

/**
 * The package-name profile table of ConfigSelector: keys are the obfuscated package names, values
 * the encoded production and pre-production configurations. The table is hidden data and holds no
 * entries here.
 */
class EncodedConstants
{
	static final class StringPair
	{
		private final String first;
		private final String second;

		StringPair(final String first, final String second)
		{
			this.first = first;
			this.second = second;
		}

		String getFirst()
		{
			return first;
		}

		String getSecond()
		{
			return second;
		}
	}

	private final LinkedHashMap<String, StringPair> table = new LinkedHashMap<>();

	/**
	 * @return the entries in table order
	 */
	LinkedHashMap<String, StringPair> entries()
	{
		// A shallow copy in table order: callers may change the map without touching the table.
		return new LinkedHashMap<>(table);
	}
}

package com.tm.consent;

import java.util.HashMap;
import java.util.List;

/**
 * The Class PropertyBag.
 *
 */
public abstract class PropertyBag implements Cloneable {
	/**
	 * Values may be of any type; typed getters return the default when a key is absent or holds
	 * another type.
	 */
	private HashMap<String, Object> container;

	public PropertyBag() {
		super();
		container = new HashMap<String, Object>();
	}

	public void put(String key, Object value) {
		container.put(key, value);
	}

	/**
	 * Gets the string.
	 * 
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the string
	 */
	public String getString(String key, String defaultValue) {
		Object value = container.get(key);
		if (value != null) {
			try {
				// A failed cast is caught and the default is kept. A stored null is treated like a
				// missing key.
				defaultValue = (String) value;
			} catch (Exception e) {
				// ignore
			}
		}
		return defaultValue;
	}

	/**
	 * Gets the int.
	 * 
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the int
	 */
	public int getInt(String key, int defaultValue) {
		Object value = container.get(key);
		if (value != null) {
			try {
				// Only an Integer matches here; a stored Long or other number is not converted and
				// yields the default.
				defaultValue = (Integer) value;
			} catch (Exception e) {
				// ignore
			}
		}
		return defaultValue;
	}

	/**
	 * Gets the long.
	 * 
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the long
	 */
	public long getLong(String key, long defaultValue) {
		Object value = container.get(key);
		if (value != null) {
			try {
				// Only a Long matches; a stored Integer yields the default.
				defaultValue = (Long) value;
			} catch (Exception e) {
				// ignore
			}
		}
		return defaultValue;
	}

	/**
	 * Gets the double.
	 * 
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the double
	 */
	protected double getDouble(String key, double defaultValue) {
		Object value = container.get(key);
		if (value != null) {
			try {
				defaultValue = (Double) value;
			} catch (Exception e) {
				// ignore
			}
		}
		return defaultValue;
	}

	/**
	 * Gets the boolean.
	 * 
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the boolean
	 */
	protected boolean getBoolean(String key, boolean defaultValue) {
		Object value = container.get(key);
		if (value != null) {
			try {
				defaultValue = (Boolean) value;
			} catch (Exception e) {
				// ignore
			}
		}
		return defaultValue;
	}

	/**
	 * Gets the string array.
	 * 
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the string array
	 */
	protected String[] getStringArray(String key, String[] defaultValue) {
		Object value = container.get(key);
		if (value != null) {
			try {
				defaultValue = (String[]) value;
			} catch (Exception e) {
				// ignore
			}
		}
		return defaultValue;
	}

	/**
	 * Gets the int list.
	 * 
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the int list
	 */
	@SuppressWarnings("unchecked")
	protected List<Integer> getIntList(String key, List<Integer> defaultValue) {
		Object value = container.get(key);
		if (value != null) {
			try {
				// The cast checks only that the value is a List; element types are not verified,
				// so a wrong element type fails later at use.
				defaultValue = (List<Integer>) value;
			} catch (Exception e) {
				// ignore
			}
		}
		return defaultValue;
	}

	/**
	 * Creates a copy of this bag.
	 * 
	 * @return the new instance
	 */
	public PropertyBag copyBag() throws CloneNotSupportedException {
		try {
			PropertyBag clone = (PropertyBag) super.clone();
			clone.container = new HashMap<String, Object>(container);
			return clone;
		} catch (CloneNotSupportedException e) {
			// This is not reached in practice, because the class implements Cloneable.
			throw new java.lang.Error();
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copyBag();
	}
}

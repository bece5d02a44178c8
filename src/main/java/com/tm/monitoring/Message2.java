package com.tm.monitoring;

/**
 * A named, typed item whose settings can be rendered as text.
 */
public interface Message2 {
	
	public interface Dumpable {
		
		public StringBuilder toText();
		
	}

	public String getName();

	public String getType();

	public Dumpable getSettings();

}

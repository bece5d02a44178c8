package com.tm.monitoring;

/**
 * A tagged, versioned item whose contents can be dumped as text.
 */
public interface TaggedMessage {
	
	public interface Dumpable {
		
		public StringBuilder dump();
		
	}

	public String getTag();

	public String getVersion();

	public Dumpable getDumpable();

}

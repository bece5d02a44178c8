package com.ixvoza.netperform.push;

/**
 * Reason codes that appear only in timing logs. Callers still see just a boolean.
 */
enum PushForwardResult
{
	// Used by "forwardXYZ" methods to gather more information about failure modes which are not accessible from outside.

	DATA_COLLECTION_INACTIVE,
	INVALID_ARGUMENT,
	KEY_MISSING,
	UNKNOWN,
	/**
	 * The single success value. Every other constant makes the forward methods return false.
	 */
	NONE
}

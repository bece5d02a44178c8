package com.tm.ims;

import android.content.Context;

import com.tm.system.api.PlaceholderSource;

/**
 * Holds the context for the data connection entry of the registry, which has no queries of its
 * own.
 */
public class ContextHolder implements PlaceholderSource {

	private final Context context;

	/**
	 * The context is kept as given; the holder answers no queries.
	 */
	ContextHolder(Context context) {
		this.context = context;
	}
}

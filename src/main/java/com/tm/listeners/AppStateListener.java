package com.tm.listeners;

/**
 * Callback for app state events.
 */
public interface AppStateListener
{

	/**
	 * Both callbacks receive the AppStateTracker event that triggered them.
	 */
	void onAttached(AppStateTracker.AppStateEvent state);

	void onDetached(AppStateTracker.AppStateEvent state);
}

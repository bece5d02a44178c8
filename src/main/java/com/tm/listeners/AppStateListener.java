package com.tm.listeners;

/**
 * Callback for app state events.
 */
public interface AppStateListener
{

	/**
	 * Both callbacks receive the AppStates event that triggered them.
	 */
	void onAttached(AppStates.AppStateEvent state);

	void onDetached(AppStates.AppStateEvent state);
}

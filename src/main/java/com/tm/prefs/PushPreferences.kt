/*
 * Stores push-related identifiers as string preferences that default to empty. The deprecated
 * setters just assign the matching property, so both ways of setting write the same key.
 */
package com.tm.prefs

internal object PushPreferences {

    /**
     * JvmStatic lets Java code call the getter and setter on the class itself rather than through
     * INSTANCE.
     */
    @JvmStatic
    var channelId: String by PreferenceProperty(
        "KEY_UA_CHANNEL_ID", ""
    )

    @JvmStatic
    var namedUser: String by PreferenceProperty(
        "KEY_UA_NAMED_USER", ""
    )

    @JvmStatic
    var instanceId: String by PreferenceProperty(
        "KEY_FCM_INSTANCE_ID", ""
    )

    /**
     * instanceId is left as it is; only the other two identifiers are cleared to empty.
     */
    fun reset() {
        channelId = ""
        namedUser = ""
    }

    @JvmStatic
    @Deprecated(
        message = "Use setter instead",
        replaceWith = ReplaceWith("PushPreferences.channelId = channelId"),
    )
    fun setUaChannelId(channelId: String) {
        PushPreferences.channelId = channelId
    }

    @JvmStatic
    @Deprecated(
        message = "Use setter instead",
        replaceWith = ReplaceWith("PushPreferences.instanceId = instanceId"),
    )
    fun setFcmInstanceId(instanceId: String) {
        PushPreferences.instanceId = instanceId
    }

    @JvmStatic
    @Deprecated(
        message = "Use setter instead",
        replaceWith = ReplaceWith("PushPreferences.namedUser = namedUser"),
    )
    fun setUaNamedUser(namedUser: String) {
        PushPreferences.namedUser = namedUser
    }
}

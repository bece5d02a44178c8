package com.tm.monitoring

import com.tm.listeners.DisplayInfoListener
import com.tm.qos.NetworkDisplayInfo
import com.tm.ims.ServiceRegistry
import com.tm.system.api.SubscriptionSource

/**
 * Collects the telephony display info per subscription.
 */
class DisplayInfoTracker : DisplayInfoListener {

    /**
     * Keeps insertion order; a key may map to null, which containsKey still treats as recorded.
     */
    private val displayInfoBySubId: MutableMap<Int /* sub.id */, NetworkDisplayInfo?> = LinkedHashMap()

    /**
     * Called when display info changes.
     *
     * @param telephonyDisplayInfo display info in telephony format
     * @param subId affected subscription id
     */
    override fun onDisplayInfoChanged(telephonyDisplayInfo: NetworkDisplayInfo, subId: Int) {
        // Only the latest display info per subscription is kept.
        displayInfoBySubId[subId] = telephonyDisplayInfo
    }

    val defaultDisplayInfo: NetworkDisplayInfo?
        /**
         * @return the last recorded [NetworkDisplayInfo] for the subscription, else the one stored
         * under -1, or null if none has been recorded.
         */
        get() {
            val sources: SubscriptionSource = ServiceRegistry.signalApi
            // The lookup key is subscriptionCount, not a subscription id.
            return getDisplayInfoBySubId(sources.subscriptionCount)
        }

    val alternateDisplayInfo: NetworkDisplayInfo?
        get() {
            val sources: SubscriptionSource = ServiceRegistry.signalApi
            return getDisplayInfoBySubId(sources.defaultSubscriptionId)
        }

    /**
     * A stored null for the key is returned as is; only an absent key falls back to the entry
     * under -1.
     */
    private fun getDisplayInfoBySubId(subId: Int): NetworkDisplayInfo? = if (displayInfoBySubId.containsKey(subId)) displayInfoBySubId[subId] else displayInfoBySubId[-1]
}

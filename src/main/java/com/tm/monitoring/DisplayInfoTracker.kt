package com.tm.monitoring

import com.tm.listeners.DisplayInfoListener
import com.tm.qos.NPTelephonyDisplayInfo
import com.tm.ims.ServiceRegistry
import com.tm.system.api.SubscriptionSource

/**
 * Collects the telephony display info per subscription.
 */
class DisplayInfoTracker : DisplayInfoListener {

    /**
     * Keeps insertion order; a key may map to null, which containsKey still treats as recorded.
     */
    private val displayInfoBySubId: MutableMap<Int /* sub.id */, NPTelephonyDisplayInfo?> = LinkedHashMap()

    /**
     * Called when display info changes.
     *
     * @param telephonyDisplayInfo display info in telephony format
     * @param subId affected subscription id
     */
    override fun onDisplayInfoChanged(telephonyDisplayInfo: NPTelephonyDisplayInfo, subId: Int) {
        // Only the latest display info per subscription is kept.
        displayInfoBySubId[subId] = telephonyDisplayInfo
    }

    val defaultDisplayInfo: NPTelephonyDisplayInfo?
        /**
         * @return the last recorded [NPTelephonyDisplayInfo] for the subscription, else the one stored
         * under -1, or null if none has been recorded.
         */
        get() {
            val sources: SubscriptionSource = ServiceRegistry.getSubscriptionApi()
            // The lookup key is subscriptionCount, not a subscription id.
            return getDisplayInfoBySubId(sources.subscriptionCount)
        }

    val alternateDisplayInfo: NPTelephonyDisplayInfo?
        get() {
            val sources: SubscriptionSource = ServiceRegistry.getSubscriptionApi()
            return getDisplayInfoBySubId(sources.defaultSubscriptionId)
        }

    /**
     * A stored null for the key is returned as is; only an absent key falls back to the entry
     * under -1.
     */
    private fun getDisplayInfoBySubId(subId: Int): NPTelephonyDisplayInfo? = if (displayInfoBySubId.containsKey(subId)) displayInfoBySubId[subId] else displayInfoBySubId[-1]
}

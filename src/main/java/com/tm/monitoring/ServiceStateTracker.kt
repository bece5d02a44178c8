package com.tm.monitoring

import com.tm.listeners.ChangeListener
import com.tm.qos.ServiceStateInfo
import com.tm.ims.ServiceRegistry
import com.tm.system.api.SubscriptionSource

/**
 * Collects the state of the telephony service per subscription.
 */
class ServiceStateTracker : ChangeListener {
    /**
     * Keeps insertion order; a key may map to null, which containsKey still treats as recorded.
     */
    private val serviceStates: MutableMap<Int /* sub.id */, ServiceStateInfo?> = LinkedHashMap()

    /**
     * Called when service state changes.
     *
     * @param serviceState new service state
     * @param subId        affected subscription id
     */
    override fun onServiceStateChanged(serviceState: ServiceStateInfo, subId: Int) {
        // Only the latest state per subscription is kept; earlier ones are overwritten.
        serviceStates[subId] = serviceState
    }

    val defaultServiceState: ServiceStateInfo?
        /**
         * @return the last recorded [ServiceStateInfo] for the subscription, else the one stored
         * under -1, or null if none has been recorded.
         */
        get() {
            val sources: SubscriptionSource = ServiceRegistry.getSubscriptionApi()
            // The lookup key is subscriptionCount, not a subscription id.
            return getServiceStateBySubId(sources.subscriptionCount)
        }

    val alternateServiceState: ServiceStateInfo?
        get() {
            val sources: SubscriptionSource = ServiceRegistry.getSubscriptionApi()
            return getServiceStateBySubId(sources.defaultSubscriptionId)
        }

    /**
     * The stored entry for the key wins even when it is null; only an absent key falls back to the
     * entry under -1.
     */
    private fun getServiceStateBySubId(subId: Int): ServiceStateInfo? =
        if (serviceStates.containsKey(subId)) serviceStates[subId] else serviceStates[-1]
}

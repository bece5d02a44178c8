/*
 * Declares per-subscription IMS MMTel settings and callback registration. forSubscription yields a
 * registry for a subscription id. Its properties expose the voice-over-Wi-Fi mode and whether
 * voice-over-Wi-Fi, video, advanced calling, TTY and Wi-Fi roaming are enabled. Capability and
 * registration callbacks are registered with an executor and removed through the matching
 * unregister method.
 */
package com.tm.system.api

import android.content.Context
import android.telephony.ims.ImsMmTelManager
import android.telephony.ims.RegistrationManager
import java.util.concurrent.Executor

interface ImsCallbackRegistry {

    val voWifiModeSetting: Int

    fun forSubscription(context: Context, subscriptionId: Int): ImsCallbackRegistry

    val isVoWifiSettingEnabled: Boolean
    val isVtSettingEnabled: Boolean
    val isAdvancedCallingSettingEnabled: Boolean
    val isTtyOverVolteEnabled: Boolean
    val isVoWifiRoamingSettingEnabled: Boolean

    fun registerCapabilityCallback(executor: Executor, callback: ImsMmTelManager.CapabilityCallback)
    fun registerRegistrationCallback(executor: Executor, callback: RegistrationManager.RegistrationCallback)

    fun unregisterCapabilityCallback(callback: ImsMmTelManager.CapabilityCallback)
    fun unregisterRegistrationCallback(callback: RegistrationManager.RegistrationCallback)
}

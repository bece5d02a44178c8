package com.tm.ims

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.ims.ImsManager
import android.telephony.ims.ImsMmTelManager
import android.telephony.ims.RegistrationManager
import com.tm.monitoring.Monitor
import com.tm.system.api.ImsCallbackRegistry
import java.util.concurrent.Executor

class ImsMmTelProvider(private val context: Context) : ImsCallbackRegistry {

    private var mmTelManager: ImsMmTelManager? = null

    constructor(context: Context, subId: Int) : this(context) {
        mmTelManager = loadMmTelManager(subId)
    }

    override fun forSubscription(context: Context, subId: Int): ImsCallbackRegistry {
        return createForSubscription(context, subId)
    }

    private fun getMmTelManager(): ImsMmTelManager? {
        // Each call retries the lookup while the cached manager is still null. When the previous
        // attempt failed or was skipped, the next one tries again.
        if (mmTelManager == null) {
            // The invalid-ID marker fails the validity check in loadMmTelManager. So an instance
            // built with the primary constructor keeps a null manager, and every property and
            // callback call falls back to its default.
            mmTelManager = loadMmTelManager(SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        }
        return mmTelManager
    }

    private fun loadMmTelManager(subId: Int): ImsMmTelManager? {
        // ImsManager.getImsMmTelManager needs API 30 (R) or later. Without a valid subscription ID
        // there is nothing to look up, so the lookup is skipped.
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.R && SubscriptionManager.isValidSubscriptionId(subId)) {
            mmTelManager = try {
                (context.getSystemService(Context.TELEPHONY_IMS_SERVICE) as ImsManager).getImsMmTelManager(subId)
            } catch (e: Exception) {
                // Any lookup exception is logged and turns into a null manager instead of
                // propagating to the caller.
                Monitor.logError(e)
                null
            }
        }
        // This returns the field, not a fresh result, so a skipped lookup yields whatever was
        // cached before.
        return mmTelManager
    }

    /**
     * The receiver is not used; the new provider depends only on the arguments.
     */
    fun createForSubscription(context: Context, subId: Int): ImsMmTelProvider {
        return ImsMmTelProvider(context, subId)
    }

    /**
     * The value -1 is returned when the SDK level, IMS access or the manager rules the query out.
     */
    override val voWifiModeSetting: Int
        get() = execute(-1) { voWiFiModeSetting }

    override val isVoWifiSettingEnabled: Boolean
        get() = execute(false) { isVoWiFiSettingEnabled }

    override val isVtSettingEnabled: Boolean
        get() = execute(false) { isVtSettingEnabled }

    override val isAdvancedCallingSettingEnabled: Boolean
        get() = execute(false) { isAdvancedCallingSettingEnabled }

    override val isTtyOverVolteEnabled: Boolean
        get() = execute(false) { isTtyOverVolteEnabled }

    override val isVoWifiRoamingSettingEnabled: Boolean
        get() = execute(false) { isVoWiFiRoamingSettingEnabled }

    override fun registerRegistrationCallback(
        executor: Executor,
        callback: RegistrationManager.RegistrationCallback
    ) {
        // With no manager or no access, registration is silently dropped and the callback never
        // fires.
        execute(null) { registerImsRegistrationCallback(executor, callback) }
    }

    override fun unregisterRegistrationCallback(callback: RegistrationManager.RegistrationCallback) {
        execute(null) { unregisterImsRegistrationCallback(callback) }
    }

    override fun registerCapabilityCallback(
        executor: Executor,
        callback: ImsMmTelManager.CapabilityCallback
    ) {
        execute(null) { registerMmTelCapabilityCallback(executor, callback) }
    }

    override fun unregisterCapabilityCallback(callback: ImsMmTelManager.CapabilityCallback) {
        execute(null) { unregisterMmTelCapabilityCallback(callback) }
    }

    // Runs the block on the IMS manager when it is available, otherwise returns the default.
    private fun <T> execute(default: T, callback: ImsMmTelManager.() -> T): T {
        // Both checks run on every call, so a change in IMS access takes effect without rebuilding
        // the provider.
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.R && ServiceRegistry.getTelephonyApi().isImsAccessAllowed()) {
            // Because execute is inline-free but let is inline, this return exits execute directly
            // with the block's result.
            getMmTelManager()?.let { manager ->
                return manager.callback()
            }
        }
        return default
    }
}

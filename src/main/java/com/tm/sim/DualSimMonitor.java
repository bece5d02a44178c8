/*
 * Keeps a cached view of the device's multi-SIM state and its active subscriptions, refreshing it
 * at construction, in a task scheduled five minutes later, and whenever a subscriptions-changed or
 * app-attached callback arrives. Each refresh reads the voice network type and multi-SIM flag from
 * the telephony source and, above SDK 21, rebuilds the SimInfo list from the subscription source,
 * filling in default flags and device and subscriber details. When the rebuilt list differs from
 * the previous snapshot, every entry is stored as metadata, the counts are traced and the
 * subscription relay notifier fires. ServiceTypeResolver and debug output read the cached flags
 * and list.
 */
package com.tm.sim;

import com.tm.async.Schedulers;
import com.tm.radio.CellEvent;
import com.tm.network.DebugTraceLogger;
import com.tm.message.JsonBuilder;
import com.tm.listeners.AppStateListener;
import com.tm.listeners.AppStates;
import com.tm.listeners.ListenerRegistry;
import com.tm.listeners.SubscriptionsListener;
import com.tm.monitoring.Monitor;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.SubscriptionSource;
import com.tm.system.api.TelephonySource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DualSimMonitor implements SubscriptionsListener, AppStateListener {

    private boolean dualSimEnabled = false;
    private String dualSimType = "";
    /**
     * Latest list from refresh; previousSimInfos is a copy taken after each comparison so the next
     * refresh can detect a change.
     */
    private List<SimInfo> simInfos = new ArrayList<>();
    private List<SimInfo> previousSimInfos = new ArrayList<>();

    /**
     * The casts pick which register overload receives this, since the class implements both
     * listener interfaces.
     */
    public DualSimMonitor(final ListenerRegistry listenerRegistry) {
        listenerRegistry.register((SubscriptionsListener) this);
        listenerRegistry.register((AppStateListener) this);
        // Fills the flags and list before the constructor returns; refresh catches its own
        // exceptions, so telephony errors do not fail construction.
        refresh();
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        Schedulers.getEventScheduler().schedule(this::refresh, 5, TimeUnit.MINUTES);
    }

    public boolean isDualSimEnabled() {
        return dualSimEnabled;
    }

    /**
     * The multi-SIM flag is already set at SDK 21, but it counts as active only above 21, the same
     * level at which refresh builds the SimInfo list.
     */
    boolean isDualSimActive() {
        return ServiceRegistry.getSdkVersion() > 21 && dualSimEnabled;
    }

    /**
     * True if any cached entry is the default for the given type; an empty list, or a type other
     * than DATA or VOICE, gives false.
     */
    boolean hasServiceType(CellEvent.CellEventType serviceType) {
        for (SimInfo simInfo : simInfos) {
            if (serviceType == CellEvent.CellEventType.DATA && simInfo.isDefaultData()) {
                return true;
            }
            if (serviceType == CellEvent.CellEventType.VOICE && simInfo.isDefaultVoice()) {
                return true;
            }
        }
        return false;
    }

    public List<SimInfo> getSimInfos() {
        return simInfos;
    }

    /**
     * Synchronized so that the constructor, the scheduled task and the callbacks cannot interleave
     * a rebuild with the snapshot comparison. At SDK 21 exactly only dualSimType and
     * dualSimEnabled change. An exception is logged and can leave earlier fields updated, e.g.
     * dualSimType set but dualSimEnabled not.
     */
    public synchronized void refresh() {
        if (ServiceRegistry.getSdkVersion() >= 21) {
            try {
                final TelephonySource telephonyApi = ServiceRegistry.getTelephonyApi();
                dualSimType = telephonyApi.getVoiceNetworkType();
                dualSimEnabled = telephonyApi.isMultiSim();
                if(ServiceRegistry.getSdkVersion() > 21) {
                    simInfos = updateSimInfos(ServiceRegistry.getSubscriptionApi());
                    // On the first refresh previousSimInfos is empty, so any non-empty list counts
                    // as a change and is logged; two empty lists count as unchanged.
                    if(!isSameSimList(previousSimInfos, simInfos)) {
                        logSimInfos();
                        Monitor.getInstance().getListenerRegistry().getSubscriptionRelayNotifier().onSubscriptionsChanged();
                    }
                    // Copied so that changes to the list object held in simInfos do not alter the
                    // snapshot for the next comparison.
                    previousSimInfos = new ArrayList<>(simInfos);
                }
            } catch (Exception e) {
                Monitor.logError(e);
            }
        }
    }

    /**
     * Mutates the entries of the list returned by the source and returns that same list: each gets
     * both default flags from comparing its subscriptionId with a value from the source, then
     * details and the prefix.
     */
    private List<SimInfo> updateSimInfos(final SubscriptionSource subscriptionApi) {
        final List<SimInfo> activeSimInfos = subscriptionApi.getActiveSubscriptions();
        for(SimInfo simInfo : activeSimInfos){
            simInfo.defaultData = simInfo.subscriptionId == subscriptionApi.getSubscriptionCount();
            simInfo.defaultVoice = simInfo.subscriptionId == subscriptionApi.getDefaultSubscriptionId();
            fillSimDetails(simInfo, Monitor.isUserOnly());
            fillImsiPrefix(simInfo);
        }
        return activeSimInfos;
    }

    /**
     * Each entry goes through toJson and so is keyed e0; the slot and subscription counts are
     * traced afterwards.
     */
    public void logSimInfos() {
        if (simInfos == null) {
            return;
        }
        for (SimInfo simInfo : simInfos) {
            Monitor.getInstance().storeMetadata("SubInf", simInfo.toJson());
        }
        logActiveSubscriptions();

    }

    private void logActiveSubscriptions() {
        int slotCount = ServiceRegistry.getSubscriptionApi().getSlotCount();
        int subscriptionCount = ServiceRegistry.getSubscriptionApi().getSubscriptionCount();
        DebugTraceLogger.getInstance().trace("ActiveSub",
                new JsonBuilder()
                        .putInt("active", slotCount)
                        .putInt("default", subscriptionCount)
                        .toString());
    }

    /**
     * Only above SDK 22. The allocation code is always stored, but the device id and subscriber id
     * are kept only when userOnly is true; otherwise they keep their prior values, empty strings
     * for new entries. Failures are logged and leave fields already set in place.
     */
    private void fillSimDetails(SimInfo simInfo, final boolean userOnly) {
        try {
            if (ServiceRegistry.getSdkVersion() > 22) {
                TelephonySource telephonyApi = ServiceRegistry.getTelephonyApi();
                if (telephonyApi == null) {
                    return;
                }
                String deviceId = telephonyApi.getImei(simInfo.simSlotIndex);
                simInfo.tac = telephonyApi.getTypeAllocationCode(simInfo.simSlotIndex);
                if (userOnly) {
                    simInfo.deviceId = deviceId;
                    simInfo.imsi = telephonyApi.getSubscriberId(simInfo.subscriptionId);
                }
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Runs at any SDK level and user mode, keeping the subscriber id minus its last six
     * characters, e.g. 15 characters leave a 9-character prefix. A null id, or one of six
     * characters or fewer, leaves imsiPrefix unchanged.
     */
    private void fillImsiPrefix(SimInfo simInfo) {
        try {
            TelephonySource telephonyApi = ServiceRegistry.getTelephonyApi();
            if (telephonyApi == null) {
                return;
            }
            String subscriberId = telephonyApi.getSubscriberId(simInfo.subscriptionId);
            if (subscriberId != null && subscriberId.length() > 6) {
                simInfo.imsiPrefix = subscriberId.substring(0, subscriberId.length() - 6);
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Writes version, multi-SIM flag as 1 or 0 and voice network type in braces, then each entry
     * as JSON keyed by its position, e.g. two SIMs give e0 and e1. A null builder is ignored.
     */
    public void appendDebugInfo(StringBuilder sb) {

        if (sb == null) {
            return;
        }

        sb.append("dualSIMInf{");
        sb.append("v{");
        final int version = 1;
        sb.append(version);
        sb.append("}");
        sb.append("ds{");
        sb.append(dualSimEnabled ? 1 : 0);
        sb.append("}");
        sb.append("dst{");
        sb.append(dualSimType);
        sb.append("}");

        for (int index = 0; index < simInfos.size(); index++) {
            sb.append(simInfos.get(index).toJsonWithIndex(index));
        }
        sb.append("}");

    }

    @Override
    public void onSubscriptionsChanged() {
        refresh();
    }

    @Override
    public void onAttached(AppStates.AppStateEvent appState) {
        refresh();
    }

    /**
     * Nothing is cleared on detach; the cached state stays until the next refresh.
     */
    @Override
    public void onDetached(final AppStates.AppStateEvent appState) {
    }

    /**
     * Order-insensitive check via SimInfo.equals: equal sizes and every old entry present in the
     * new list. Duplicates are not counted, so [A, A, B] and [A, B, B] compare as the same. Either
     * list null gives false, which refresh treats as a change.
     */
    private boolean isSameSimList(List<SimInfo> list1, List<SimInfo> list2){
        return list2 != null && list1 != null && list2.size() == list1.size() && list2.containsAll(list1);
    }
}

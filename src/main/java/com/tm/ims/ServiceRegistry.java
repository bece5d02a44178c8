/*
 * Holds one process-wide registry of system-service sources and serves them through static
 * getters. A registry is created either explicitly through RegistryBuilder.build, which calls
 * getInstance, or lazily by getOrCreate, which needs the static appContext that the constructor
 * records. The per-network helpers pick a SIM slot from the subscription source and ask the
 * telephony or IMS source for the matching object. getSdkVersion is independent of the registry,
 * so wrappers can call it at any time.
 */
package com.tm.ims;

import android.content.Context;

import com.tm.system.api.ActivityManagerSource;
import com.tm.system.api.AlarmScheduler;
import com.tm.system.api.ConnectivitySource;
import com.tm.system.api.CounterSource;
import com.tm.system.api.DisplayByIdSource;
import com.tm.system.api.DisplaySource;
import com.tm.system.api.ImsCallbackRegistry;
import com.tm.system.api.JobSchedulerSource;
import com.tm.system.api.LocationSource;
import com.tm.system.api.NetworkStatsSource;
import com.tm.system.api.PackageSource;
import com.tm.system.api.PlaceholderSource;
import com.tm.system.api.PowerSource;
import com.tm.system.api.SensorSource;
import com.tm.system.api.SettingsSource;
import com.tm.system.api.StorageSource;
import com.tm.system.api.SubscriptionSource;
import com.tm.system.api.TelephonySource;
import com.tm.system.api.TimeSource;
import com.tm.system.api.UsageStatsSource;
import com.tm.system.api.ValueSource;
import com.tm.system.api.WifiSource;

public class ServiceRegistry {

	/**
	 * Selects how getSlotIndex derives a slot.
	 */
	private enum ServiceType { NONE, VOICE, DATA }

	/**
	 * Static context written by the constructor; getOrCreate needs it to rebuild the registry, and
	 * getSimFor passes it to the IMS source.
	 */
	private static Context appContext = null;
	/**
	 * Default SDK source, recreated by getSdkVersion if it is ever null.
	 */
	private static CounterSource versionProvider = new BuildVersionProvider();

	private static ServiceRegistry instance = null;

	private final TimeSource timeApi;
	private final WifiSource wifiApi;
	private final TelephonySource telephonyApi;
	private final PlaceholderSource placeholderApi;
	private final SubscriptionSource subscriptionApi;
	private final ValueSource audioManagerApi;
	private final ConnectivitySource connectivityApi;
	private final AlarmScheduler alarmApi;
	private final PowerSource powerApi;
	private final LocationSource locationApi;
	private final UsageStatsSource usageStatsApi;
	private final ActivityManagerSource activityApi;
	private final DisplayByIdSource displayManagerApi;
	private final NetworkStatsSource networkStatsApi;
	private final SensorSource sensorApi;
	private final DisplaySource displayApi;
	private final SettingsSource appOpsApi;
	private final JobSchedulerSource jobSchedulerApi;
	private final StorageSource storageApi;
	private final PackageSource packageApi;
	private final ImsCallbackRegistry imsCallbackApi;

	/**
	 * The first call wins: once an instance exists, the given builder is ignored, so its sources
	 * and context are not applied.
	 */
	static ServiceRegistry getInstance(RegistryBuilder builder) {
		if (instance == null) {
			instance = new ServiceRegistry(builder);
		}

		return instance;
	}

	/**
	 * Copies each builder field as is, without filling defaults, and overwrites the static
	 * appContext with the builder's context.
	 */
	private ServiceRegistry(RegistryBuilder builder) {
		appContext = builder.context;

		this.timeApi = builder.timeApiField;
		this.wifiApi = builder.wifiApiField;
		this.telephonyApi = builder.telephonyApiField;
		this.placeholderApi = builder.placeholderApiField;
		this.subscriptionApi = builder.subscriptionApiField;
		this.audioManagerApi = builder.valueApiField;
		this.connectivityApi = builder.connectivityApiField;
		this.alarmApi = builder.alarmApiField;
		this.powerApi = builder.powerField;
		this.locationApi = builder.locationField;
		this.usageStatsApi = builder.usageStatsField;
		this.activityApi = builder.activityManagerField;
		this.displayManagerApi = builder.displayByIdField;
		this.networkStatsApi = builder.networkStatsField;
		this.sensorApi = builder.sensorField;
		this.displayApi = builder.displayField;
		this.appOpsApi = builder.settingsField;
		this.jobSchedulerApi = builder.jobSchedulerField;
		this.storageApi = builder.storageField;
		this.packageApi = builder.packageField;
		this.imsCallbackApi = builder.imsCallbackField;
	}

	/**
	 * Throws a NullPointerException until a registry has recorded appContext, so some builder must
	 * have been built first. After that, a missing instance is rebuilt with default sources.
	 */
	private static ServiceRegistry getOrCreate() {
		if (appContext == null) {
			throw new NullPointerException("The context must not be null while initialize the AndroidRE");
		}
		if (instance == null) {
			instance = new RegistryBuilder().build(appContext);
		}
		return instance;
	}

	/**
	 * Each public getter goes through getOrCreate, so it throws the same NullPointerException
	 * before initialization and otherwise returns the stored source.
	 */
	public static WifiSource getWifiApi() {
		return getOrCreate().wifiApi;
	}

	public static TelephonySource getTelephonyApi() {
		return getOrCreate().telephonyApi;
	}

	public static SubscriptionSource getSubscriptionApi() {
		return getOrCreate().subscriptionApi;
	}

	public static ValueSource getAudioManagerApi() {
		return getOrCreate().audioManagerApi;
	}

	public static ConnectivitySource getConnectivityApi() {
		return getOrCreate().connectivityApi;
	}

	public static AlarmScheduler getAlarmApi() {
		return getOrCreate().alarmApi;
	}

	public static PowerSource getPowerApi() {
		return getOrCreate().powerApi;
	}

	public static LocationSource getLocationApi() {
		return getOrCreate().locationApi;
	}

	public static UsageStatsSource getUsageStatsApi() {
		return getOrCreate().usageStatsApi;
	}

	public static ActivityManagerSource getActivityApi() {
		return getOrCreate().activityApi;
	}

	public static DisplayByIdSource getDisplayManagerApi() {
		return getOrCreate().displayManagerApi;
	}

	public static NetworkStatsSource getNetworkStatsApi() {
		return getOrCreate().networkStatsApi;
	}

	public static SensorSource getSensorApi() {
		return getOrCreate().sensorApi;
	}

	public static DisplaySource getDisplayApi() {
		return getOrCreate().displayApi;
	}

	public static SettingsSource getAppOpsApi() {
		return getOrCreate().appOpsApi;
	}

	public static JobSchedulerSource getJobSchedulerApi() {
		return getOrCreate().jobSchedulerApi;
	}

	public static StorageSource getStorageApi() {
		return getOrCreate().storageApi;
	}

	public static PackageSource getPackageApi() {
		return getOrCreate().packageApi;
	}

	public static TimeSource getTimeApi() {
		return getOrCreate().timeApi;
	}

	public static TelephonySource getDataNetwork() {
		return getNetworkFor(ServiceType.DATA);
	}

	public static TelephonySource getVoiceNetwork() {
		return getNetworkFor(ServiceType.VOICE);
	}

	public static ImsCallbackRegistry getVoiceSim() {
		return getSimFor(ServiceType.VOICE);
	}

	/**
	 * Below SDK 22 the shared telephony source is returned without choosing a slot. These helpers
	 * read the static instance directly rather than through getOrCreate, so the registry must
	 * already exist.
	 */
	private static TelephonySource getNetworkFor(ServiceType serviceType) {
		if (getSdkVersion() < 22) {
			return instance.telephonyApi;
		}
		return getNetworkByType(serviceType);
	}

	private static TelephonySource getNetworkByType(ServiceType serviceType) {
		if (instance.telephonyApi == null) {
			return null;
		}
		// For example, with the DATA type and two subscriptions reported by the subscription
		// source, the telephony source is asked for slot 2.
		int slotIndex = getSlotIndex(serviceType);
		return instance.telephonyApi.getTelephonyForSlot(slotIndex);
	}

	private static ImsCallbackRegistry getSimFor(ServiceType serviceType) {
		if (instance.imsCallbackApi == null) {
			return null;
		}
		int slotIndex = getSlotIndex(serviceType);
		// The IMS source receives the stored appContext along with the slot chosen for the service
		// type.
		return instance.imsCallbackApi.forSubscription(appContext, slotIndex);
	}

	private static int getSlotIndex(ServiceType serviceType) {
		int slotIndex;

		// VOICE takes the default subscription id and DATA takes the subscription count, both used
		// as the slot index; NONE gives -1.
		switch (serviceType) {
			case VOICE:
				slotIndex = getSubscriptionApi().getDefaultSubscriptionId();
				break;
			case DATA:
				slotIndex = getSubscriptionApi().getSubscriptionCount();
				break;
			default:
				slotIndex = -1;
		}
		return slotIndex;
	}

	/**
	 * Uses only the static provider, so it works before any registry is built.
	 */
	public static int getSdkVersion() {
		if (versionProvider == null) {
			versionProvider = new BuildVersionProvider();
		}
		return versionProvider.getSdkVersion();
	}
}

/*
 * Collects one implementation per system-service interface and hands them to ServiceRegistry.
 * Callers may assign any public field before build. build fills each field that is still null with
 * the default wrapper bound to the given Context, then passes the builder to
 * ServiceRegistry.getInstance, which copies the fields only when no registry exists yet.
 * ServiceRegistry uses the same builder path when it must create a registry on demand.
 */
package com.tm.ims;

import android.content.Context;

import com.tm.system.api.ActivityManagerSource;
import com.tm.system.api.AlarmScheduler;
import com.tm.system.api.ConnectivitySource;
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

public class RegistryBuilder {

	/**
	 * Set by build and read by the ServiceRegistry constructor, which stores it as the static
	 * context used for lazy re-creation and SIM lookups.
	 */
	public Context context = null;

	/**
	 * Each source field is public so a caller can supply its own implementation; a value left null
	 * is replaced by a default in build.
	 */
	public TimeSource timeApiField = null;
	public WifiSource wifiApiField = null;
	public TelephonySource telephonyApiField = null;
	public PlaceholderSource placeholderApiField = null;
	public SubscriptionSource subscriptionApiField = null;
	public ValueSource valueApiField = null;
	public ConnectivitySource connectivityApiField = null;
	public AlarmScheduler alarmApiField = null;
	public PowerSource powerField = null;
	public LocationSource locationField = null;
	public UsageStatsSource usageStatsField = null;
	public ActivityManagerSource activityManagerField = null;
	public DisplayByIdSource displayByIdField = null;
	public NetworkStatsSource networkStatsField = null;
	public SensorSource sensorField = null;
	public DisplaySource displayField = null;
	public SettingsSource settingsField = null;
	public JobSchedulerSource jobSchedulerField = null;
	public StorageSource storageField = null;
	public PackageSource packageField = null;
	public ImsCallbackRegistry imsCallbackField = null;

	/**
	 * Fills every unset source with its default and returns the shared registry. If a registry was
	 * already created, getInstance returns it unchanged and the sources prepared here are not
	 * used.
	 */
	public ServiceRegistry build(Context context) {
		this.context = context;

		// Only null fields are replaced, so a pre-set implementation survives build. ClockSource
		// is the one default built without the Context.
		if (timeApiField == null) {
			timeApiField = new ClockSource();
		}
		if (wifiApiField == null) {
			wifiApiField = new WifiWrapper(context);
		}
		if (telephonyApiField == null) {
			telephonyApiField = new TelephonyAccess(context);
		}
		if (placeholderApiField == null) {
			placeholderApiField = new ContextHolder(context);
		}
		if (subscriptionApiField == null) {
			subscriptionApiField = new SubscriptionAccess(context);
		}
		if (valueApiField == null) {
			valueApiField = new AudioManagerWrapper(context);
		}
		if (connectivityApiField == null) {
			connectivityApiField = new ConnectivityWrapper(context);
		}
		if (alarmApiField == null) {
			alarmApiField = new AlarmManagerWrapper(context);
		}
		if (powerField == null) {
			powerField = new PowerStateReader(context);
		}
		if (locationField == null) {
			locationField = new LocationManagerWrapper(context);
		}
		if (usageStatsField == null) {
			usageStatsField = new UsageStatsWrapper(context);
		}
		if (activityManagerField == null) {
			activityManagerField = new ActivityManagerWrapper(context);
		}
		if (displayByIdField == null) {
			displayByIdField = new DisplayManagerWrapper(context);
		}
		if (networkStatsField == null) {
			networkStatsField = new NetworkStatsWrapper(context);
		}
		if (sensorField == null) {
			sensorField = new SensorAccess(context);
		}
		if (displayField == null) {
			displayField = new DisplayWrapper(context);
		}
		if (settingsField == null) {
			settingsField = new AppOpsWrapper(context);
		}
		if (jobSchedulerField == null) {
			jobSchedulerField = new JobSchedulerWrapper(context);
		}
		if (storageField == null) {
			storageField = new StorageStatsAccess(context);
		}
		if (packageField == null) {
			packageField = new PackageManagerWrapper(context);
		}
		if (imsCallbackField == null) {
			imsCallbackField = new ImsMmTelProvider(context);
		}
		// Because getInstance keeps the first instance, the first build in the process decides
		// every source.
		return ServiceRegistry.getInstance(this);
	}
}

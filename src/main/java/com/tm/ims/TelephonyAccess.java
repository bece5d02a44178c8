package com.tm.ims;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tm.monitoring.Monitor;
import com.tm.qos.ServiceStateInfo;
import com.tm.radio.CellLocationInfo;
import com.tm.system.api.TelephonySource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

/**
 * Adapter over TelephonyManager, for the default subscription or, through getTelephonyForSlot,
 * for one subscription. Queries that need a permission the app lacks, or a newer API level,
 * answer empty values ("", 0, false or empty lists) instead of failing.
 * <p>
 * Some queries answer what their callers read from them rather than what the name says:
 * getDeviceId gives the network operator (MCC and MNC), getCarrierName the network country and
 * getPhoneType the SIM state, as getNetworkOperator, getNetworkCountryIso and getSimState do.
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class TelephonyAccess implements TelephonySource {

	private final Context context;
	private final int subscriptionId;
	private TelephonyManager telephonyManager;
	private volatile ServiceState lastServiceState;
	private PhoneStateListener serviceStateListener;
	/** The listeners registered through listen for cell info changes. */
	private final Set<PhoneStateListener> cellInfoListeners = new CopyOnWriteArraySet<>();
	private String operatorName = null;

	TelephonyAccess(Context context) {
		this(context, null, -1);
	}

	private TelephonyAccess(Context context, TelephonyManager telephonyManager, int subscriptionId) {
		this.context = context;
		this.telephonyManager = telephonyManager;
		this.subscriptionId = subscriptionId;
	}

	private TelephonyManager getTelephonyManager() {
		if (telephonyManager == null) {
			this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager;
	}

	private static String orEmpty(String value) {
		return value != null ? value : "";
	}

	/**
	 * The operator name of the current service state; a name set with setOperatorName stands in
	 * while the state has none.
	 */
	@Override
	public CharSequence getOperatorAlphaLong() {
		final String name = getServiceState().getOperatorAlphaLong();
		if ((name == null || name.length() == 0) && operatorName != null) {
			return operatorName;
		}
		return orEmpty(name);
	}

	@Override
	public String getDeviceId() {
		return getTelephonyManager() != null ? orEmpty(telephonyManager.getNetworkOperator()) : "";
	}

	@Override
	public String getSubscriberId() {
		try {
			return getTelephonyManager() != null ? orEmpty(telephonyManager.getSubscriberId()) : "";
		} catch (Exception e) {
			return "";
		}
	}

	@TargetApi(24)
	@Override
	public String getSubscriberId(int subscriptionId) {
		try {
			if (getTelephonyManager() == null || ServiceRegistry.getSdkVersion() < 24) {
				return "";
			}
			return orEmpty(telephonyManager.createForSubscriptionId(subscriptionId).getSubscriberId());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The index is a subscription id. Below SDK 24, or for an invalid id, this source itself is
	 * returned.
	 */
	@TargetApi(24)
	@Override
	public TelephonySource getTelephonyForSlot(int slotIndex) {
		if (ServiceRegistry.getSdkVersion() < 24 || slotIndex < 0 || getTelephonyManager() == null) {
			return this;
		}
		try {
			return new TelephonyAccess(context, telephonyManager.createForSubscriptionId(slotIndex), slotIndex);
		} catch (Exception e) {
			Monitor.logError(e);
			return this;
		}
	}

	@Override
	public void listen(PhoneStateListener listener, int events) {
		if ((events & PhoneStateListener.LISTEN_CELL_INFO) != 0) {
			cellInfoListeners.add(listener);
		} else {
			cellInfoListeners.remove(listener);
		}
		try {
			if (getTelephonyManager() != null) {
				telephonyManager.listen(listener, events);
			}
		} catch (Exception e) {
			Monitor.logError(e);
		}
	}

	@Override
	public boolean isSimReady() {
		return getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	@Override
	public int getSimState() {
		return getTelephonyManager() != null ? telephonyManager.getSimState() : TelephonyManager.SIM_STATE_UNKNOWN;
	}

	/**
	 * The SIM's MCC and MNC.
	 */
	@Override
	public String getSimOperator() {
		return getTelephonyManager() != null ? orEmpty(telephonyManager.getSimOperator()) : "";
	}

	@TargetApi(26)
	@Override
	public String getImei(int slotIndex) {
		try {
			if (getTelephonyManager() == null || ServiceRegistry.getSdkVersion() < 23) {
				return "";
			}
			return ServiceRegistry.getSdkVersion() >= 26
					? orEmpty(telephonyManager.getImei(slotIndex))
					: orEmpty(telephonyManager.getDeviceId(slotIndex));
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getSimCountryIso() {
		return getTelephonyManager() != null ? orEmpty(telephonyManager.getSimCountryIso()) : "";
	}

	@TargetApi(29)
	@Override
	public String getTypeAllocationCode(int slotIndex) {
		try {
			if (getTelephonyManager() == null || ServiceRegistry.getSdkVersion() < 29) {
				return "";
			}
			return orEmpty(telephonyManager.getTypeAllocationCode(slotIndex));
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getSimOperatorName() {
		return getTelephonyManager() != null ? orEmpty(telephonyManager.getSimOperatorName()) : "";
	}

	@TargetApi(23)
	@Override
	public boolean isMultiSim() {
		return ServiceRegistry.getSdkVersion() >= 23 && getTelephonyManager() != null
				&& telephonyManager.getPhoneCount() > 1;
	}

	@Override
	public String getNetworkCountryIso() {
		return getTelephonyManager() != null ? orEmpty(telephonyManager.getNetworkCountryIso()) : "";
	}

	@Override
	public String getNetworkOperator() {
		return getTelephonyManager() != null ? orEmpty(telephonyManager.getNetworkOperator()) : "";
	}

	@Override
	public String getNetworkOperatorName() {
		return getTelephonyManager() != null ? orEmpty(telephonyManager.getNetworkOperatorName()) : "";
	}

	@Override
	public String getCarrierName() {
		return getNetworkCountryIso();
	}

	@Override
	public String getLine1Number() {
		try {
			return getTelephonyManager() != null ? orEmpty(telephonyManager.getLine1Number()) : "";
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getSimSerial() {
		try {
			return getTelephonyManager() != null ? orEmpty(telephonyManager.getSimSerialNumber()) : "";
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public int getPhoneType() {
		return getSimState();
	}

	/**
	 * The IMEI; from SDK 29 only privileged apps may read it.
	 */
	@TargetApi(26)
	@Override
	public String getImei() {
		try {
			if (getTelephonyManager() == null) {
				return "";
			}
			return ServiceRegistry.getSdkVersion() >= 26 ? orEmpty(telephonyManager.getImei())
					: orEmpty(telephonyManager.getDeviceId());
		} catch (Exception e) {
			return "";
		}
	}

	@TargetApi(24)
	@Override
	public String getVoiceNetworkType() {
		try {
			if (getTelephonyManager() == null || ServiceRegistry.getSdkVersion() < 24) {
				return "";
			}
			return String.valueOf(telephonyManager.getVoiceNetworkType());
		} catch (Exception e) {
			return "";
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public int getNetworkType() {
		try {
			return getTelephonyManager() != null ? telephonyManager.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
		} catch (Exception e) {
			return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		}
	}

	@TargetApi(24)
	@Override
	public int getDataNetworkType() {
		try {
			if (getTelephonyManager() == null || ServiceRegistry.getSdkVersion() < 24) {
				return TelephonyManager.NETWORK_TYPE_UNKNOWN;
			}
			return telephonyManager.getDataNetworkType();
		} catch (Exception e) {
			return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		}
	}

	@Override
	public int getDataActivity() {
		return getTelephonyManager() != null ? telephonyManager.getDataActivity() : TelephonyManager.DATA_ACTIVITY_NONE;
	}

	@TargetApi(26)
	@Override
	public boolean isDataEnabled() {
		try {
			return ServiceRegistry.getSdkVersion() >= 26 && getTelephonyManager() != null && telephonyManager.isDataEnabled();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public Boolean isRoaming() {
		return getTelephonyManager() != null ? telephonyManager.isNetworkRoaming() : null;
	}

	/**
	 * The subscription id of this source; for the default source the default subscription id,
	 * -1 below SDK 24.
	 */
	@TargetApi(24)
	@Override
	public int getSubscriptionId() {
		if (subscriptionId >= 0) {
			return subscriptionId;
		}
		return ServiceRegistry.getSdkVersion() >= 24 ? SubscriptionManager.getDefaultSubscriptionId() : -1;
	}

	/**
	 * The registered cell of the cell info list, or a cell from the current network state when no
	 * cell is registered or the list cannot be read.
	 */
	@Override
	public CellLocationInfo getServingCellLocation() {
		for (CellInfo cellInfo : getAllCellInfo()) {
			if (cellInfo != null && cellInfo.isRegistered()) {
				return CellLocationInfo.fromCellInfo(cellInfo);
			}
		}
		return new CellLocationInfo();
	}

	@TargetApi(22)
	@Override
	public boolean isVoiceCapable() {
		if (getTelephonyManager() == null) {
			return false;
		}
		return ServiceRegistry.getSdkVersion() >= 22 ? telephonyManager.isVoiceCapable()
				: telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * From SDK 30, with carrier privileges or the privileged phone state permission.
	 */
	@TargetApi(30)
	@Override
	public boolean isImsAccessAllowed() {
		try {
			if (ServiceRegistry.getSdkVersion() < 30 || getTelephonyManager() == null) {
				return false;
			}
			return telephonyManager.hasCarrierPrivileges()
					|| context.checkPermission("android.permission.READ_PRIVILEGED_PHONE_STATE", Process.myPid(),
					Process.myUid()) == PackageManager.PERMISSION_GRANTED;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int getCallState() {
		try {
			return getTelephonyManager() != null ? telephonyManager.getCallState() : TelephonyManager.CALL_STATE_IDLE;
		} catch (Exception e) {
			return TelephonyManager.CALL_STATE_IDLE;
		}
	}

	/**
	 * Through the platform's internal telephony interface, which apps could reach up to SDK 26.
	 */
	@Override
	public void dial(String number) {
		invokeTelephony("dial", number);
	}

	@Override
	public void endCall() {
		invokeTelephony("endCall", null);
	}

	/**
	 * Calls the method of the internal telephony interface with the string argument, or without
	 * arguments when it is null; failures are logged.
	 */
	private void invokeTelephony(String methodName, String argument) {
		try {
			if (getTelephonyManager() == null) {
				return;
			}
			final java.lang.reflect.Method getter = TelephonyManager.class.getDeclaredMethod("getITelephony");
			getter.setAccessible(true);
			final Object telephony = getter.invoke(telephonyManager);
			if (telephony == null) {
				return;
			}
			if (argument != null) {
				final java.lang.reflect.Method method = telephony.getClass().getMethod(methodName, String.class);
				method.invoke(telephony, argument);
			} else {
				final java.lang.reflect.Method method = telephony.getClass().getMethod(methodName);
				method.invoke(telephony);
			}
		} catch (Exception e) {
			Monitor.logError(e);
		}
	}

	/**
	 * From SDK 29 a fresh cell info is requested; the listeners of cell info changes get it.
	 */
	@TargetApi(29)
	@Override
	public void requestCellUpdate() {
		if (ServiceRegistry.getSdkVersion() < 29 || getTelephonyManager() == null || !hasLocationPermission()) {
			return;
		}
		try {
			telephonyManager.requestCellInfoUpdate(context.getMainExecutor(), new TelephonyManager.CellInfoCallback() {
				@Override
				public void onCellInfo(List<CellInfo> cellInfo) {
					for (PhoneStateListener listener : cellInfoListeners) {
						listener.onCellInfoChanged(cellInfo);
					}
				}
			});
		} catch (Exception e) {
			Monitor.logError(e);
		}
	}

	/**
	 * The state last reported to registerCallback, else the current one; an empty state when it
	 * cannot be read.
	 */
	@TargetApi(26)
	@Override
	public ServiceStateInfo getServiceState() {
		ServiceState state = lastServiceState;
		if (state == null && ServiceRegistry.getSdkVersion() >= 26 && getTelephonyManager() != null) {
			try {
				state = telephonyManager.getServiceState();
			} catch (Exception e) {
				state = null;
			}
		}
		return state != null ? new ServiceStateInfo(state) : ServiceStateInfo.createEmpty();
	}

	@Override
	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	/**
	 * Keeps the service state reported by the platform for getServiceState. Registering again
	 * does nothing.
	 */
	@Override
	public synchronized void registerCallback() {
		if (serviceStateListener != null) {
			return;
		}
		try {
			serviceStateListener = new PhoneStateListener() {
				@Override
				public void onServiceStateChanged(ServiceState serviceState) {
					lastServiceState = serviceState;
				}
			};
			listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
		} catch (Exception e) {
			serviceStateListener = null;
			Monitor.logError(e);
		}
	}

	@Override
	public List<CellInfo> getCellInfoList() {
		return getAllCellInfo();
	}

	/**
	 * Needs a location permission; an empty list without it.
	 */
	@Override
	public List<CellInfo> getAllCellInfo() {
		try {
			if (getTelephonyManager() != null && hasLocationPermission()) {
				final List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
				if (cellInfos != null) {
					return cellInfos;
				}
			}
		} catch (Exception e) {
			Monitor.logError(e);
		}
		return new ArrayList<>();
	}

	/**
	 * Below SDK 29 the callback gets the current list at once.
	 */
	@TargetApi(29)
	@Override
	public void requestAllCellInfo(Executor executor, final CellInfoCallback callback) {
		if (ServiceRegistry.getSdkVersion() < 29 || getTelephonyManager() == null || !hasLocationPermission()) {
			callback.onCellInfoChanged(getAllCellInfo());
			return;
		}
		try {
			telephonyManager.requestCellInfoUpdate(executor, new TelephonyManager.CellInfoCallback() {
				@Override
				public void onCellInfo(List<CellInfo> cellInfo) {
					callback.onCellInfoChanged(cellInfo);
				}
			});
		} catch (Exception e) {
			Monitor.logError(e);
			callback.onCellInfoChanged(getAllCellInfo());
		}
	}

	private boolean hasLocationPermission() {
		return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
				== PackageManager.PERMISSION_GRANTED
				|| context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid())
				== PackageManager.PERMISSION_GRANTED;
	}
}

package com.tm.ims;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.tm.monitoring.Monitor;
import com.tm.sim.SimInfo;
import com.tm.system.api.SubscriptionSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over SubscriptionManager, which exists from SDK 22. The answers are what the callers
 * read from it: getSlotCount is the number of active subscriptions, getSubscriptionCount the
 * default data subscription id and getDefaultSubscriptionId the default voice subscription id.
 * Without a manager, or when a query fails, counts are 0 and ids -1.
 */
public class SubscriptionAccess implements SubscriptionSource {

	private Context context;
	private SubscriptionManager subscriptionManager;

	SubscriptionAccess(Context context) {
		this.context = context;
	}

	@TargetApi(22)
	private SubscriptionManager getSubscriptionManager() {
		if (subscriptionManager == null && ServiceRegistry.getSdkVersion() >= 22) {
			this.subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
		}
		return subscriptionManager;
	}

	@SuppressLint("MissingPermission")
	@TargetApi(22)
	@Override
	public int getSlotCount() {
		try {
			// Without a manager, which includes everything below SDK 22, the count is 0.
			return (getSubscriptionManager() != null) ? subscriptionManager.getActiveSubscriptionInfoCount() : 0;
		} catch (Exception e) {
			Monitor.logError(e);
			return 0;
		}
	}

	@TargetApi(24)
	@Override
	public int getSubscriptionCount() {
		// A static call, so this needs no manager; -1 below SDK 24.
		return ServiceRegistry.getSdkVersion() >= 24 ? SubscriptionManager.getDefaultDataSubscriptionId() : -1;
	}

	@TargetApi(24)
	@Override
	public int getDefaultSubscriptionId() {
		// Static as well; -1 below SDK 24, like the data id.
		return ServiceRegistry.getSdkVersion() >= 24 ? SubscriptionManager.getDefaultVoiceSubscriptionId() : -1;
	}

	@SuppressLint("MissingPermission")
	@TargetApi(22)
	@Override
	public List<SimInfo> getActiveSubscriptions() {
		// Built before the query so a failure still returns an empty list, never null.
		final List<SimInfo> result = new ArrayList<>();
		try {
			final List<SubscriptionInfo> infos = (getSubscriptionManager() != null)
					? subscriptionManager.getActiveSubscriptionInfoList() : null;
			// A null platform list is treated as no active subscriptions.
			if (infos != null) {
				for (SubscriptionInfo info : infos) {
					result.add(SimInfo.fromSubscriptionInfo(info));
				}
			}
		} catch (Exception e) {
			Monitor.logError(e);
		}
		return result;
	}

	@TargetApi(22)
	@Override
	public void addSubscriptionListener(final SubscriptionManager.OnSubscriptionsChangedListener listener) {
		// Without a manager the listener is not added and will never be called back.
		if (getSubscriptionManager() != null) {
			subscriptionManager.addOnSubscriptionsChangedListener(listener);
		}
	}

	@TargetApi(22)
	@Override
	public void removeSubscriptionListener(final SubscriptionManager.OnSubscriptionsChangedListener listener) {
		if (getSubscriptionManager() != null) {
			// Removing without a manager does nothing, matching add.
			subscriptionManager.removeOnSubscriptionsChangedListener(listener);
		}
	}
}

/*
 * Reports per-uid received and transmitted byte counts, choosing a source by the SDK level that
 * ServiceRegistry reports. On SDK 18 it reads the per-uid tcp_rcv and tcp_snd files under
 * /proc/uid_stat through FileChannels that stay open between calls. Below 24, without usage-stats
 * access, it asks TrafficStats directly. Otherwise it sums today's mobile and Wi-Fi NetworkStats
 * buckets into per-uid maps and refreshes them at most every two seconds. The snapshot and cached
 * paths both publish into the same two static maps, which are replaced whole rather than edited,
 * and a uid with no entry comes back as -1.
 */
package com.tm.monitoring;

import android.app.usage.NetworkStats;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.util.SparseArray;

import com.tm.connectivity.SystemStats;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.NetworkStatsSource;
import com.tm.timeutil.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TrafficStatsReader {

	/**
	 * Latest per-uid totals, replaced by reference on each refresh; volatile so that other threads
	 * see the newly published map.
	 */
	private static volatile SparseArray<Long> rxBytesByUid = new SparseArray<>();
	private static volatile SparseArray<Long> txBytesByUid = new SparseArray<>();
	/**
	 * Open channels keyed by the uid parsed from each /proc/uid_stat directory name; null until
	 * openProcChannels runs and again after closeProcChannels.
	 */
	private static SparseArray<FileChannel> rxChannels;
	private static SparseArray<FileChannel> txChannels;
	/**
	 * recordTime of the last /proc read in each direction; a query with the same recordTime reuses
	 * that read.
	 */
	private static long rxSnapshotTime;
	private static long txSnapshotTime;

	/**
	 * recordTime of the last NetworkStats refresh, only read and written while lock is held.
	 */
	private static long lastRefreshTime = 0;
	private static final Lock lock = new ReentrantLock();

	public static Long getRxBytes(int uid) {
		return getRxBytes(uid, SystemStats.getCurrentTimeMillis());
	}

	public static Long getRxBytes(int uid, long recordTime) {
		return getBytes(uid, recordTime, true);
	}

	public static Long getTxBytes(int uid) {
		return getTxBytes(uid, SystemStats.getCurrentTimeMillis());
	}

	public static Long getTxBytes(int uid, long recordTime) {
		return getBytes(uid, recordTime, false);
	}

	/**
	 * SDK exactly 18 uses /proc snapshots, SDK below 24 without usage-stats access uses
	 * TrafficStats, and every other case uses the NetworkStats cache.
	 */
	private static Long getBytes(int uid, long recordTime, boolean isRx) {
		if (ServiceRegistry.getSdkVersion() == 18) {
			return isRx ? getRxFromSnapshot(uid, recordTime) : getTxFromSnapshot(uid, recordTime);
		}

		if ((ServiceRegistry.getSdkVersion() < 24) && !Monitor.getPermissionChecker().canUseUsageStatsOnApi23(false)) {
			return isRx ? TrafficStats.getUidRxBytes(uid) : TrafficStats.getUidTxBytes(uid);
		}

		return isRx ? getCachedRxBytes(uid, recordTime) : getCachedTxBytes(uid, recordTime);
	}

	private static Long getCachedRxBytes(int uid, long recordTime) {
		refreshIfStale(recordTime);
		return rxBytesByUid.get(uid, -1L);
	}

	private static Long getCachedTxBytes(int uid, long recordTime) {
		refreshIfStale(recordTime);
		return txBytesByUid.get(uid, -1L);
	}

	private static void refreshIfStale(long recordTime) {
		// With tryLock, a caller that finds a refresh in progress does not wait; it reads
		// whichever maps are currently published.
		if (lock.tryLock()) {
			try {
				// Refreshes when recordTime is more than 2000 ms from the last refresh in either
				// direction; with the last refresh at 10000, recordTime 11500 reuses the maps,
				// while 12500 or 7000 refreshes them.
				if (Math.abs(recordTime - lastRefreshTime) > 2000) {
					// The time is stored before querying, so a query that fails is not tried again
					// until the window has passed once more.
					lastRefreshTime = recordTime;
					updateStats();
				}
			} finally {
				lock.unlock();
			}
		}
	}

	private static void updateStats() {
		// Without SDK 23 or usage-stats access nothing is queried and the previous maps stay in
		// place.
		if ((ServiceRegistry.getSdkVersion() >= 23) && Monitor.getPermissionChecker().hasNetworkUsageStats()) {
			final long time = SystemStats.getCurrentTimeMillis();
			// The query window spans the current day, so the totals count today's traffic only.
			long endTime = DateUtil.getEndOfDay(time);
			long startTime = DateUtil.getStartOfDay(time);

			String subscriberId = ServiceRegistry.getTelephonyApi().getSubscriberId();
			try {
				final NetworkStatsSource networkStatsApi = ServiceRegistry.getNetworkStatsApi();
				// New maps on every refresh, so the day's mobile and Wi-Fi buckets are summed from
				// zero rather than added to earlier totals. They are published once filled.
				SparseArray<Long> newRx = new SparseArray<>();
				SparseArray<Long> newTx = new SparseArray<>();
				// Mobile is queried for the current subscriber id and Wi-Fi with an empty one;
				// both add into the same maps, so each uid's value is mobile plus Wi-Fi.
				NetworkStats networkStats = networkStatsApi.queryDeviceStats(ConnectivityManager.TYPE_MOBILE, subscriberId, startTime, endTime);
				if(networkStats != null) {
					accumulateBuckets(networkStats, newRx, newTx);
					networkStats.close();
				}

				networkStats = networkStatsApi.queryDeviceStats(ConnectivityManager.TYPE_WIFI, "", startTime, endTime);
				if(networkStats != null){
					accumulateBuckets(networkStats, newRx, newTx);
					networkStats.close();
				}
				// Published only after both queries; an exception before this point leaves the
				// earlier maps untouched.
				rxBytesByUid = newRx;
				txBytesByUid = newTx;

			} catch (Exception ex) {
				Monitor.logError(ex);
			}
		}
	}

	private static void accumulateBuckets(NetworkStats networkStats, SparseArray<Long> rxByUid, SparseArray<Long> txByUid) {
		// One Bucket instance is refilled by getNextBucket on each pass.
		NetworkStats.Bucket bucket = new NetworkStats.Bucket();
		while (networkStats != null && networkStats.hasNextBucket()) {
			boolean status = networkStats.getNextBucket(bucket);
			// Negative uids are folded onto their absolute value, so buckets for -n and n add into
			// one entry.
			int softUid = Math.abs(bucket.getUid());

			// Buckets that getNextBucket reports as not filled are skipped.
			if (status) {
				addBytes(rxByUid, softUid, bucket.getRxBytes());
				addBytes(txByUid, softUid, bucket.getTxBytes());
			}
		}
	}

	/**
	 * Adds a new entry or sums into an existing one; two buckets of 100 and 50 bytes for uid 10123
	 * leave 150.
	 */
	private static void addBytes(SparseArray<Long> byUid, int softUid, long bytes) {
		if (byUid.indexOfKey(softUid) < 0) {
			byUid.append(softUid, bytes);
		} else {
			byUid.put(softUid, byUid.get(softUid, 0L) + bytes);
		}
	}

	private static Long getRxFromSnapshot(int uid, long recordTime) {
		// Re-reads every /proc file only when recordTime changes, so querying many uids with one
		// recordTime costs a single pass.
		if (rxSnapshotTime != recordTime) {
			rxBytesByUid = readRxSnapshot();
			rxSnapshotTime = recordTime;
		}
		return rxBytesByUid.get(uid, -1L);
	}

	private static Long getTxFromSnapshot(int uid, long recordTime) {
		if (txSnapshotTime != recordTime) {
			txBytesByUid = readTxSnapshot();
			txSnapshotTime = recordTime;
		}
		return txBytesByUid.get(uid, -1L);
	}

	/**
	 * An entry whose open or uid parse fails is logged and skipped; if only the tcp_snd open
	 * fails, that uid keeps an rx channel with no tx channel.
	 */
	static void openProcChannels() {
		SparseArray<FileChannel> newRxChannels = null;
		SparseArray<FileChannel> newTxChannels = null;

		// File.list returns null when the directory is missing or unreadable, and then both
		// channel maps end up null.
		String[] dirs = new File("/proc/uid_stat/").list();
		if (dirs != null) {
			newRxChannels = new SparseArray<>(dirs.length);
			newTxChannels = new SparseArray<>(dirs.length);
			for (String dirName : dirs) {
				try {
					FileChannel tmpRxChan = new FileInputStream(new File(new File("/proc/uid_stat/" + dirName), "tcp_rcv")).getChannel();
					newRxChannels.append(Integer.parseInt(dirName), tmpRxChan);

					FileChannel tmpTxChan = new FileInputStream(new File(new File("/proc/uid_stat/" + dirName), "tcp_snd")).getChannel();
					newTxChannels.append(Integer.parseInt(dirName), tmpTxChan);
				} catch (Exception e) {
					Monitor.logError(e);
				}
			}
		}

		// Old channels are closed before the new maps are published, so each call replaces the
		// open file handles rather than adding to them.
		closeProcChannels();
		rxChannels = newRxChannels;
		txChannels = newTxChannels;
	}

	static void closeProcChannels() {

		// Each field is cleared before its channels are closed, so the readers reopen channels
		// instead of using closed ones; a failure on one channel is logged and the loop goes on.
		SparseArray<FileChannel> oldRxChannels = rxChannels;
		rxChannels = null;
		if (oldRxChannels != null) {
			for (int i = 0; i < oldRxChannels.size(); i++) {
				try {
					FileChannel oldRxChannel = oldRxChannels.valueAt(i);
					if (oldRxChannel != null) {
						oldRxChannel.close();
					}
				} catch (Exception e) {
					Monitor.logError(e);
				}
			}
		}

		SparseArray<FileChannel> oldTxChannels = txChannels;
		txChannels = null;
		if (oldTxChannels != null) {
			for (int i = 0; i < oldTxChannels.size(); i++) {
				FileChannel oldTxChannel = oldTxChannels.valueAt(i);
				if (oldTxChannel != null) {
					try {
						oldTxChannel.close();
					} catch (Exception e) {
						Monitor.logError(e);
					}
				}
			}
		}

	}

	private static SparseArray<Long> readRxSnapshot() {
		// At most 20 bytes of counter text are read from each file.
		ByteBuffer buffer = ByteBuffer.allocateDirect(20);
		SparseArray<Long> snapshot = new SparseArray<>();
		// Channels are opened on the first read, or again if none were found.
		if (rxChannels == null || rxChannels.size() == 0) {
			openProcChannels();
		}
		if (rxChannels != null) {
			for (int i = 0; i < rxChannels.size(); i++) {
				try {
					FileChannel rxChan = rxChannels.valueAt(i);
					if (rxChan != null && rxChan.isOpen()) {
						// Rewinding to 0 makes the same open channel return the current counter on
						// each read.
						rxChan.position(0);
						int readed = rxChan.read(buffer);
						// The final byte read is dropped before the text is parsed as a decimal
						// count.
						Long bytesRead = Long.parseLong(new String(buffer.array(), 0, readed - 1));
						// Clearing readies the shared buffer for the next uid.
						buffer.clear();
						snapshot.put(rxChannels.keyAt(i), bytesRead);
					}
				} catch (IOException e) {
					// An IOException leaves that uid out of the snapshot, so lookups for it return
					// -1.
					Monitor.logError(e);
				}
			}
		}
		return snapshot;
	}

	/**
	 * Same steps as readRxSnapshot, applied to the tcp_snd channels.
	 */
	private static SparseArray<Long> readTxSnapshot() {
		ByteBuffer buffer = ByteBuffer.allocateDirect(20);
		SparseArray<Long> snapshot = new SparseArray<>();
		if (txChannels == null || txChannels.size() == 0) {
			openProcChannels();
		}
		if (txChannels != null) {
			for (int i = 0; i < txChannels.size(); i++) {
				try {
					FileChannel rxChan = txChannels.valueAt(i);
					if (rxChan != null && rxChan.isOpen()) {
						rxChan.position(0);
						int readed = rxChan.read(buffer);
						Long bytesRead = Long.parseLong(new String(buffer.array(), 0, readed - 1));
						buffer.clear();
						snapshot.put(txChannels.keyAt(i), bytesRead);
					}
				} catch (IOException e) {
					Monitor.logError(e);
				}
			}
		}
		return snapshot;
	}

}

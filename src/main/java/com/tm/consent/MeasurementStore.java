/*
 * Persists measurement data in one SQLite database, whose schema SchemaHelper creates at version
 * 39 or upgrades one version step at a time. The constructor opens the database and compiles
 * reusable insert and query statements, and every later method relies on that open handle and
 * those statements. Each kind of record (traffic traces, speed tests with their IAD query results,
 * queued upload messages, connect tests, CDR counters, QoS counters, scheduled tasks, signal
 * strength, FT slots, battery, RAT durations, app data buckets, remote task ids, network service
 * states) has save, load and delete or clear methods that map object fields to table columns by
 * position. Most bulk saves replace a whole table or a filtered slice inside a transaction. Most
 * methods log failures through Monitor.logError and return a default such as -1, 0, false, null or
 * an empty collection instead of throwing.
 */
package com.tm.consent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.tm.config.NetPerformConfig;
import com.tm.connectivity.SystemStats;
import com.tm.timeutil.DateUtil;
import com.tm.timeutil.TimeSpan;
import com.tm.diagnostics.TxFlags;
import com.tm.diagnostics.UploadConfig;
import com.tm.diagnostics.UploadConfig.UploadType;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TrafficRecord;
import com.tm.monitoring.battery.BatteryStatus;
import com.tm.monitoring.battery.DozeTracker.BatteryOptimization;
import com.tm.monitoring.battery.DozeTracker.DozeState;
import com.tm.monitoring.battery.DozeTracker.PowerSaveState;
import com.tm.monitoring.connection.ConnectTestRecord;
import com.tm.radio.NetworkConfig.NetworkType;
import com.tm.qos.QosCounters;
import com.tm.servicestate.ServiceStateTrace;
import com.tm.prefs.PrefsEditor;
import com.tm.signal.SignalStrengthSample;
import com.tm.signal.StrengthHistogram;
import com.tm.speedtest.config.TestState;
import com.tm.speedtest.config.TestTrigger;
import com.tm.speedtest.result.QueryResult;
import com.tm.tasks.TaskConfigParser;
import com.tm.tasks.config.TaskConfig;
import com.tm.remote.RemoteTaskId;
import com.tm.network.ConnectionRecord;
import com.tm.network.TrafficCounter;
import com.tm.usage.FaceTimeEntry;
import com.tm.usage.FaceTimeEntry.Slot;
import com.tm.traffic.usage.NetworkUsageReader.NetworkBucket;
import com.tm.traffic.usage.TrafficTrace;

import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The compiled statements are long-lived fields shared by every call on an instance, and a
 * statement keeps its bindings between executions, so each save method rebinds every parameter it
 * uses before executing.
 */
public class MeasurementStore {

    /**
     * One day in milliseconds, 86,400,000. Because it is a long, products such as days *
     * BUCKET_DURATION_MS stay in long arithmetic; 30 days is 2,592,000,000, which would overflow
     * an int.
     */
    private static final long BUCKET_DURATION_MS = 24 * 60 * 60 * 1000L; // 24h

    /**
     * The code of each constant is the value written to and filtered on in
     * AppDataBuckets.technology, so saving or loading WIFI buckets touches only rows with
     * technology 1.
     */
    public enum ConnectionType {
        MOBILE(0),
        WIFI(1);

        private final int code;

        ConnectionType(int code) {
            this.code = code;
        }
    }

    /**
     * Stays null until openDatabase succeeds; prepareStatements calls openDatabase again when this
     * handle is null or has been closed.
     */
    private SQLiteDatabase database;

    private final NetPerformConfig settings;

    private final Context context;

    /**
     * Parameter order for both public statements is the column list given when they are compiled
     * in prepareStatements; callers must bind in that order.
     */
    public SQLiteStatement traceEntryInsert;
    public SQLiteStatement traceAggregationInsert;

    /**
     * All Trace lookups below match on the Trace.id column, whatever the argument is named at the
     * call site.
     */
    private SQLiteStatement traceInsert;
    private SQLiteStatement traceCount;
    private SQLiteStatement tracePackageQuery;
    private SQLiteStatement traceAppNameQuery;
    private SQLiteStatement traceFlagsQuery;

    /**
     * These four statements work as a set in deleteTraceByUid, which moves every row of one uid to
     * another uid across the three trace tables.
     */
    private SQLiteStatement traceUidQuery;
    private SQLiteStatement traceUidUpdate;
    private SQLiteStatement traceEntriesUidUpdate;
    private SQLiteStatement traceAggregationUidUpdate;

    /**
     * The 37 parameters follow the Speedtest column order after id, so parameter n is stored in
     * table column n and getSpeedtests reads it back with cursor index n.
     */
    private SQLiteStatement speedtestInsert;
    private SQLiteStatement speedtestCount;

    /**
     * Inserts one IADQueryResults row keyed by the speed test id; speedtest_id is the primary key,
     * so a second row for the same id fails.
     */
    private SQLiteStatement iadQueryInsert;

    private SQLiteStatement txMessageCount;
    private SQLiteStatement txMessageInsert;

    private SQLiteStatement connectTestInsert;

    private SQLiteStatement qosInsert;
    private SQLiteStatement totalTrafficInsert;
    private SQLiteStatement signalStrengthInsert;
    private SQLiteStatement ftInsert;
    private SQLiteStatement batteryInsert;
    private SQLiteStatement ratDurationInsert;
    private SQLiteStatement appDataBucketInsert;
    private SQLiteStatement remoteTaskIdInsert;
    private SQLiteStatement networkStateInsert;

    /**
     * Opens the database and compiles all statements right away, so a usable instance needs a
     * database that can be opened when it is constructed.
     */
    public MeasurementStore(Context context, NetPerformConfig settings) {
        this.context = context;
        this.settings = settings;
        prepareStatements();
    }

    /**
     * Does nothing while the current database is open, keeping the existing statements. Statements
     * are compiled against one connection, so whenever the database has to be reopened every
     * statement is compiled again here.
     */
    public void prepareStatements() {
        if (database == null || !database.isOpen()) {
            openDatabase();

            // Both trace statements are recompiled together with the rest, so a store that
            // reopened its database never keeps statements tied to the closed connection.
            traceEntryInsert = database
                    .compileStatement("insert into TraceEntries(uid,start,stop,startrxbytes,stoprxbytes,starttxbytes,stoptxbytes,type,usagetime,transfercounter,lasttransfer) values (?,?,?,?,?,?,?,?,?,?,?)");
            traceAggregationInsert = database
                    .compileStatement("insert into TraceAggregations(uid,timeperiodtype,timeperiodkey,rxbytesmobile,txbytesmobile,rxbyteswifi,txbyteswifi) values (?,?,?,?,?,?,?)");
            // Returns a single count, which countTraces reads with simpleQueryForLong.
            traceCount = database.compileStatement("SELECT COUNT(id) FROM Trace");
            traceInsert = database
                    .compileStatement("insert into Trace(uid, PackageName, ApplicationName, iFlags) values (?,?,?,?)");
            tracePackageQuery = database.compileStatement("SELECT PackageName FROM Trace where id = ?");
            traceAppNameQuery = database.compileStatement("SELECT ApplicationName FROM Trace where id = ?");
            traceFlagsQuery = database.compileStatement("SELECT iFlags FROM Trace where id = ?");

            traceUidQuery = database.compileStatement("SELECT uid FROM Trace where id = ?");
            traceAggregationUidUpdate = database.compileStatement("UPDATE TraceAggregations SET uid = ? where uid = ?");
            traceEntriesUidUpdate = database.compileStatement("UPDATE TraceEntries SET uid = ? where uid = ?");
            // Besides moving the uid, this sets iFlags to 5, which under the bit layout used by
            // insertTrace means roaming (1) plus appNameKnown (4).
            traceUidUpdate = database.compileStatement("UPDATE Trace SET uid = ?,iFLags = 5 where uid = ?");

            // Speedtest
            speedtestInsert = database
                    .compileStatement("INSERT INTO Speedtest(filesize,speed,network, date, min, avg, max, stddev, longitude, latitude,filesize_upload,speed_upload,website,website_size,"
                            + "website_time,feedback_dl, feedback_ul, feedback_ping, networkdetail,networktype,networksubtype,networkprovider,"
                            + "videotitle,videoqual,videores,videolength,videoloadtime,videothroughput,videodata,videostallcnt,videostalltime,"
                            + "videofbstalltime,videofbloadtime,config,videofbthroughput,throughputcalc,type) "

                            + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // countSpeedtests uses this count to decide whether trimSpeedtests has to delete rows.
            speedtestCount = database.compileStatement("select count(*) from Speedtest");

            // IAD
            iadQueryInsert = database.compileStatement(
                    "INSERT INTO IADQueryResults(speedtest_id, device_model, downlink_bitrate, uplink_bitrate, query_type) "
                            + "values (?,?,?,?,?)");

            // TxCache
            txMessageCount = database.compileStatement("SELECT COUNT(id) FROM TxMessages");
            // The six values are bound by saveTxMessage in this column order, and loadTxMessage
            // reads them back by the same table positions.
            txMessageInsert = database.compileStatement(
                    "insert into TxMessages(dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone, iType) values (?,?,?,?,?,?)");

            // ConnectTest
            connectTestInsert = database.compileStatement(
                    "insert into ConnectTest(dtTs, sNwOp, iNwType, sCell, iLoc, iSignal, iDelay,"
                            + "iResponseCode, iErrorCode, iNwTypePre) values (?,?,?,?,?,?,?,?,?,?)");

            // QOS
            qosInsert = database.compileStatement(
                    "insert into QOS(dtday, iInService, iOutofService, iEmergencyOnly, iPowerOff) values (?,?,?,?,?)");

            // TotalTraffic has the composite key (iDay, iType), so saveTotalTraffic deletes the
            // old iType 1 rows before it inserts, to avoid key conflicts.
            totalTrafficInsert = database.compileStatement(
                    "insert into TotalTraffic(iDay, rxmobile, txmobile, rxwifi, txwifi, iType) values (?,?,?,?,?,?)");

            // SIGNAL STRENGTH
            signalStrengthInsert = database
                    .compileStatement("INSERT INTO SignalStrength(date, id, dBm_value, count) values (?,?,?,?)");

            // FT
            ftInsert = database.compileStatement("INSERT INTO FT(date, starts, duration, name, uid ) values (?,?,?,?,? )");

            // BATTERY
            batteryInsert = database.compileStatement(
                    "INSERT INTO Battery(ts, level, status, voltage, temperature, display, dozemode, powersavemode, batteryoptimization ) values (?,?,?,?,?,?,?,?,? )");

            // RAT DURATION
            ratDurationInsert = database
                    .compileStatement("INSERT OR REPLACE INTO RATDuration(ts, rat, display, duration) values (?,?,?,?)");

            // App DATA BUCKETS
            appDataBucketInsert = database.compileStatement(
                    "INSERT INTO AppDataBuckets(uid, startTs, endTs, rxBytes, txBytes, roaming, state, technology, synthetic ) values (?,?,?,?,?,?,?,?,?)");

            // Remote task IDs
            remoteTaskIdInsert = database
                    .compileStatement("INSERT INTO RemoteTaskIds(id, maxAgeInSec, lastRunTsMs) values (?,?,?)");

            // Service state database
            networkStateInsert = database
                    .compileStatement("INSERT INTO NetworkServiceStates(ts, state, subscriptionId, mcc, mnc, nwtype) "
                            + "values (?,?,?,?,?,?)");
        }
    }

    /**
     * Returns at once if a handle is already open. Otherwise getWritableDatabase creates the
     * schema through SchemaHelper.onCreate or migrates it through onUpgrade. Any failure is
     * logged, and the field keeps its previous value, which is null on first use.
     */
    public void openDatabase() {
        try {
            if (database != null && database.isOpen()) {
                return;
            }

            database = new SchemaHelper(context, settings.getDbName()).getWritableDatabase();

        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * A null handle counts as not writable, so this is false before a successful open.
     */
    public boolean isWritable() {
        return database != null && !database.isReadOnly();
    }

    /**
     * A thin pass-through to SQLiteDatabase.query. The caller must close the returned cursor. It
     * needs an open database, and with a null handle it throws instead of logging.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit) {
        return database.query(
                table,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy,
                limit
        );
    }

    /**
     * Returns the new row id, or -1 if binding or inserting throws. Every value, the flags
     * included, is bound as text and stored under the column's INTEGER affinity, so "9" is kept as
     * the integer 9.
     */
    public long insertTrace(int uid, String packageName, String applicationName, boolean roaming,
            boolean packageKnown, boolean appNameKnown, boolean tethering) {
        try {
            traceInsert.bindString(1, Integer.toString(uid));
            traceInsert.bindString(2, packageName);
            traceInsert.bindString(3, applicationName);

            // Four booleans become a bit mask that loadTrace decodes in the same order: roaming 1,
            // packageKnown 2, appNameKnown 4, tethering 8. For example, roaming and tethering give
            // 1 | 8 = 9.
            int flags = roaming ? 1 : 0;
            flags |= packageKnown ? 2 : 0;
            flags |= appNameKnown ? 4 : 0;
            flags |= tethering ? 8 : 0;
            traceInsert.bindString(4, Integer.toString(flags));

            return traceInsert.executeInsert();

        } catch (Exception e) {
            Monitor.logError(e);
            return -1L;
        }
    }

    /**
     * Runs four single-value queries for the same Trace.id and returns that row's uid column. If
     * the row is missing, simpleQueryFor* throws, the error is logged and -1 comes back, by which
     * time the trace may already hold new names.
     */
    public int loadTrace(final TrafficTrace trace, int uid) {
        try {
            tracePackageQuery.bindString(1, Integer.toString(uid));
            final String packageName = tracePackageQuery.simpleQueryForString();
            traceAppNameQuery.bindString(1, Integer.toString(uid));
            trace.setNames(packageName, traceAppNameQuery.simpleQueryForString());

            traceFlagsQuery.bindString(1, Integer.toString(uid));
            // iFlags is read as text and parsed, and the bits are tested in the order insertTrace
            // set them; a value of 5 sets roaming and appNameKnown.
            int flags = Integer.parseInt(traceFlagsQuery.simpleQueryForString());
            trace.roaming = (flags & 1) != 0;
            trace.packageKnown = (flags & 2) != 0;
            trace.appNameKnown = (flags & 4) != 0;
            trace.tethering = (flags & 8) != 0;

            traceUidQuery.bindString(1, Integer.toString(uid));
            // The uid column is narrowed to an int, which is the width insertTrace stored it from.
            return (int) traceUidQuery.simpleQueryForLong();

        } catch (Exception e) {
            Monitor.logError(e);
            return -1;
        }
    }

    /**
     * Returns -1 when the count query throws, so callers can tell a failure from an empty Trace
     * table.
     */
    public int countTraces() {
        try {
            return (int) traceCount.simpleQueryForLong();
        } catch (Exception e) {
            Monitor.logError(e);
        }

        return -1;
    }

    /**
     * Moves every row of fromUid to toUid in TraceAggregations, TraceEntries and Trace. The
     * transaction makes the three updates commit together: on any failure setTransactionSuccessful
     * is skipped and endTransaction rolls all of them back.
     */
    public void deleteTraceByUid(int fromUid, int toUid) {
        try {
            database.beginTransaction();

            traceAggregationUidUpdate.bindLong(1, toUid);
            traceAggregationUidUpdate.bindLong(2, fromUid);
            traceAggregationUidUpdate.execute();

            traceEntriesUidUpdate.bindLong(1, toUid);
            traceEntriesUidUpdate.bindLong(2, fromUid);
            traceEntriesUidUpdate.execute();

            traceUidUpdate.bindLong(1, toUid);
            traceUidUpdate.bindLong(2, fromUid);
            traceUidUpdate.execute();

            database.setTransactionSuccessful();

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            // This runs on success and on failure, so every beginTransaction here is matched by an
            // endTransaction, and it commits only when setTransactionSuccessful ran.
            database.endTransaction();
        }
    }

    /**
     * Empties a table by name. It returns silently when there is no database, it is read-only or
     * the name is null, and it logs any delete error. All the single-table clear methods below go
     * through it.
     */
    private void deleteTable(String table) {
        try {
            if (database == null || database.isReadOnly() || table == null) {
                return;
            }

            database.delete(table, null, null);

        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Unlike deleteTable, this has no catch, so a delete error reaches the caller.
     * saveTraceEntries depends on that to roll back its transaction.
     */
    public void clearTraces() {
        if (database == null || database.isReadOnly()) {
            return;
        }

        database.delete("Trace", null, null);
        database.delete("TraceEntries", null, null);
        database.delete("TraceAggregations", null, null);
    }

    public void clearTotalTraffic() {
        deleteTable("TotalTraffic");
    }

    /**
     * Scheduled tasks and remote task ids are cleared together, each through deleteTable, so a
     * failure on one table is logged and does not stop the other.
     */
    public void clearSchedTasks() {
        deleteTable("SchedTasks");
        deleteTable("RemoteTaskIds");
    }

    public void clearFt() {
        deleteTable("FT");
    }

    public void clearSignalStrength() {
        deleteTable("SignalStrength");
    }

    public void clearNetworkServiceStates() {
        deleteTable("NetworkServiceStates");
    }

    /**
     * Deletes only rows with iType 0, 1 or 2, the same set getCdrStatistics reads; rows with any
     * other iType are kept.
     */
    public void clearCdrStatistics() {
        try {
            if (database == null || database.isReadOnly()) {
                return;
            }
            database.delete("CdrStatistics", "iType = 0 or iType = 1 or iType = 2", null);

        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    public void clearQos() {
        deleteTable("QOS");
    }

    public void clearBattery() {
        deleteTable("Battery");
    }

    public void clearRatDuration() {
        deleteTable("RATDuration");
    }

    /**
     * Clears both tables, because IAD results hang off speed tests through speedtest_id.
     */
    public void clearSpeedtests() {
        deleteTable("Speedtest");
        deleteTable("IADQueryResults");
    }

    /**
     * Speedtest.date holds the test id (bindSpeedtest binds getTestId there), and
     * IADQueryResults.speedtest_id holds the same value, so both deletes match one test. Ids of 0
     * or below are ignored.
     */
    public void deleteSpeedtest(TestState testState) {
        try {
            if (testState == null || testState.getTestId() <= 0L) {
                return;
            }
            final long id = testState.getTestId();
            if (database == null || database.isReadOnly()) {
                return;
            }
            final String[] where = {String.valueOf(id)};
            database.delete("Speedtest", "date = ?", where);
            database.delete("IADQueryResults", "speedtest_id = ?", where);

        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Deletes the Speedtest rows whose date column matches any of the given test ids. It returns
     * early for a null or empty list before touching the database.
     */
    public void deleteSpeedtests(final List<TestState> testStates) {
        try {
            if (testStates == null || testStates.isEmpty()) {
                return;
            }
            final String[] where = new String[testStates.size()];
            for (int i = 0; i < testStates.size(); ++i) {
                where[i] = String.valueOf(testStates.get(i).getTestId());
            }
            if (database == null || database.isReadOnly()) {
                return;
            }
            // Builds one placeholder per id, so three states give "date IN (?,?,?)" with the three
            // ids bound as arguments.
            final String clause = String.format("date IN (%s)",
                    TextUtils.join(",", Collections.nCopies(where.length, "?")));
            database.delete("Speedtest", clause, where);

        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Returns -1 when the count fails, which trimSpeedtests then treats as never above the limit.
     */
    private int countSpeedtests() {
        try {
            return (int) speedtestCount.simpleQueryForLong();

        } catch (Exception e) {
            Monitor.logError(e);
        }
        return -1;
    }

    /**
     * When the row count exceeds the configured size, keeps the rows with the highest ids and
     * deletes the rest. With a limit of 50 and 53 rows, the subquery keeps the top 50 ids and 3
     * rows are removed. It returns the number deleted, or 0.
     */
    private int trimSpeedtests() {
        try {
            final int max = settings.getExtraConfig().getDbSize();
            if (countSpeedtests() > max) {
                return database.delete("Speedtest", "id not in ( select id from Speedtest order by id desc limit ? )",
                        new String[]{String.valueOf(max)});
            }

        } catch (Exception e) {
            Monitor.logError(e);
        }
        return 0;
    }

    /**
     * Inserts the speed test, then its IAD result if there is one. trimSpeedtests runs after the
     * try block, so the size limit is enforced even when the insert failed.
     */
    public void saveSpeedtest(TestState result) {
        try {
            bindSpeedtest(result);
            speedtestInsert.executeInsert();

            // The IAD row is keyed by getTestId, the same value bindSpeedtest writes into
            // Speedtest.date, which lets getSpeedtests and deleteSpeedtest find it.
            if (result.getQueryResult() != null) {
                saveIadQueryResult(result.getTestId(), result.getQueryResult());
            }

        } catch (Exception e) {
            Monitor.logError(e);
        }
        trimSpeedtests();
    }

    /**
     * Has no catch, so a failure, for example a second result for the same speedtest_id, reaches
     * the caller; in saveSpeedtest that means after the Speedtest row is already inserted. Returns
     * the new row id.
     */
    long saveIadQueryResult(final long speedtestId, QueryResult result) {
        bindIadQueryResult(speedtestId, result);
        return iadQueryInsert.executeInsert();
    }

    /**
     * Binds every parameter except 3 and 19. Nothing in this class ever binds those two, so they
     * stay NULL for each insert.
     */
    private void bindSpeedtest(final TestState state) {
        // speedtest result
        speedtestInsert.bindString(1, String.valueOf(state.getProgress()));
        speedtestInsert.bindString(2, String.valueOf(state.getPacketCount()));
        speedtestInsert.bindLong(4, state.getTestId());
        // Each pair of speeds is packed into one REAL column by packCoordinates; getSpeedtests
        // unpacks columns 5 to 8 in the same first/second order.
        speedtestInsert.bindDouble(5, packCoordinates(state.getUploadSpeed(), state.getDownloadSpeed()));
        speedtestInsert.bindDouble(6, packCoordinates(state.getStdDevSpeed(), state.getMeanSpeed()));
        speedtestInsert.bindDouble(7, packCoordinates(state.getAverageSpeed(), state.getPeakSpeed()));
        speedtestInsert.bindDouble(8, packCoordinates(state.getFinalSpeed(), state.getMedianSpeed()));
        speedtestInsert.bindDouble(9, state.getMinLatency());
        speedtestInsert.bindDouble(10, state.getMaxLatency());
        speedtestInsert.bindString(11, String.valueOf(state.getThreadIndex()));
        speedtestInsert.bindString(12, String.valueOf(state.getErrorCount()));
        // Null strings are replaced by "" because bindString does not accept null.
        speedtestInsert.bindString(13, (state.getIpAddress() != null ? state.getIpAddress() : ""));
        speedtestInsert.bindString(14, String.valueOf(state.getSampleSize()));
        speedtestInsert.bindString(15, String.valueOf(state.getLossCount()));
        speedtestInsert.bindString(16, String.valueOf(state.getRetryCount()));
        speedtestInsert.bindString(17, String.valueOf(state.getBufferCount()));
        speedtestInsert.bindString(18, String.valueOf(state.getStreamIndex()));
        speedtestInsert.bindLong(20, state.getInfoCode());
        speedtestInsert.bindLong(21, state.getInfoRank());
        speedtestInsert.bindString(22, (state.getInfoText() != null ? state.getInfoText() : ""));
        speedtestInsert.bindString(23, (state.getServer() != null ? state.getServer() : ""));
        speedtestInsert.bindString(24, (state.getProviderName() != null ? state.getProviderName() : ""));
        speedtestInsert.bindString(25, (state.getCountry() != null ? state.getCountry() : ""));
        speedtestInsert.bindLong(26, state.getBytesSent());
        speedtestInsert.bindLong(27, state.getLatency());
        speedtestInsert.bindDouble(28, state.getStartTimestamp());
        speedtestInsert.bindLong(29, state.getEndTimestamp());
        speedtestInsert.bindLong(30, state.getSampleRate());
        speedtestInsert.bindLong(31, state.getBytesReceived());
        speedtestInsert.bindLong(32, state.getThreadCount());
        speedtestInsert.bindLong(33, state.getWorkerCount());
        speedtestInsert.bindLong(34, state.encodeFlags());
        speedtestInsert.bindLong(35, state.getElapsedMillis());
        // Stores the calculation method as an integer, which getSpeedtests turns back with
        // ThroughputCalculationMethod.fromInteger.
        speedtestInsert.bindLong(36, state.getThroughputCalculationMethod().toInteger());
        // Fills the type column from getResult().getId(). getSpeedtests filters on this column and
        // restores it through TestTrigger.fromId.
        speedtestInsert.bindLong(37, state.getResult().getId());
    }

    private void bindIadQueryResult(final long speedtestId, QueryResult result) {
        iadQueryInsert.bindLong(1, speedtestId);
        iadQueryInsert.bindString(2, result.getDeviceModel());
        iadQueryInsert.bindLong(3, result.getDownlinkBitrate());
        iadQueryInsert.bindLong(4, result.getUplinkBitrate());
        iadQueryInsert.bindLong(5, result.getQueryType().getCode());
    }

    /**
     * Returns speed tests whose type column equals TestTrigger.USER_INITIATED's id, newest test id
     * first.
     */
    public List<TestState> getUserSpeedtests() {
        return getSpeedtests(TestTrigger.USER_INITIATED);
    }

    /**
     * Builds one TestState per matching row, ordered by date, which holds the test id, descending.
     * A row that throws stops the loop; the exception is logged and the list keeps the rows read
     * so far.
     */
    private List<TestState> getSpeedtests(final TestTrigger type) {
        final List<TestState> results = new ArrayList<>();
        final String selection = " type = " + type.getId();
        Cursor c = null;
        try {
            c = query("Speedtest", null, selection, null, null, null, "date DESC", null);

            // Cursor indices match the bind indices in bindSpeedtest, because id is column 0 and
            // the inserted columns follow in the same order.
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {

                    // Column 4 is date, which bindSpeedtest filled with getTestId, so the rebuilt
                    // state gets the same id back.
                    final TestState r = new TestState(c.getLong(4));

                    // speed test values
                    r.setProgress(c.getInt(1));
                    r.setPacketCount(c.getInt(2));

                    // unpackCoordinates undoes packCoordinates; index 0 is the first argument
                    // given when packing and index 1 the second.
                    double[] value = unpackCoordinates(c.getDouble(5));
                    r.setUploadSpeed(value[0]);
                    r.setDownloadSpeed(value[1]);

                    value = unpackCoordinates(c.getDouble(6));
                    r.setStdDevSpeed(value[0]);
                    r.setMeanSpeed(value[1]);

                    value = unpackCoordinates(c.getDouble(7));
                    r.setAverageSpeed(value[0]);
                    r.setPeakSpeed(value[1]);

                    value = unpackCoordinates(c.getDouble(8));
                    r.setFinalSpeed(value[0]);
                    r.setMedianSpeed(value[1]);

                    r.setMinLatency(c.getDouble(9));
                    r.setMaxLatency(c.getDouble(10));
                    r.setThreadIndex(c.getInt(11));
                    r.setErrorCount(c.getInt(12));
                    r.setIpAddress(c.getString(13));
                    r.setSampleSize(c.getInt(14));
                    r.setLossCount(c.getInt(15));
                    r.setRetryCount(c.getInt(16));
                    r.setBufferCount(c.getInt(17));
                    r.setStreamIndex(c.getInt(18));

                    // state
                    r.setInfoCode(c.getInt(20));
                    r.setInfoRank(c.getInt(21));
                    r.setInfoText(c.getString(22));
                    r.setServer(c.getString(23));
                    r.setProviderName(c.getString(24));
                    r.setCountry(c.getString(25));
                    r.setBytesSent(c.getLong(26));
                    r.setLatency(c.getLong(27));
                    r.setStartTimestamp(c.getLong(28));
                    r.setEndTimestamp(c.getLong(29));
                    r.setSampleRate(c.getInt(30));
                    r.setBytesReceived(c.getLong(31));
                    r.setThreadCount(c.getInt(32));
                    r.setWorkerCount(c.getInt(33));
                    r.decodeFlags(c.getInt(34));
                    // elapsedMillis is read as an int and widened to long.
                    r.setElapsedMillis((long) c.getInt(35));

                    r.setThroughputCalculationMethod(ThroughputCalculationMethod.fromInteger(c.getInt(36)));
                    r.setResult(TestTrigger.fromId(c.getInt(37)));

                    // IAD query result
                    r.setQueryResult(getIadQueryResult(r.getTestId()));

                    results.add(r);
                } while (c.moveToNext());
            }

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return results;
    }

    /**
     * Looks up the IAD row for a test id and rebuilds it from columns 1 to 4. It returns null when
     * there is no row or the query fails.
     */
    QueryResult getIadQueryResult(long speedtestId) {
        Cursor cursor = null;
        try {
            // @formatter:off
            cursor = database.query(
                    "IADQueryResults",
                    null,
                    "speedtest_id =?",
                    new String[]{Long.toString(speedtestId)},
                    null,
                    null,
                    null);
            // @formatter:on

            if (cursor.getCount() > 0) {
                // speedtest_id is the primary key, so there is at most one row and the first one
                // is the result.
                cursor.moveToNext();
                return QueryResult.create(
                        QueryResult.QueryType.fromCode(cursor.getInt(4)),
                        cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getLong(3)
                );
            }

        } catch (Exception e) {
            Monitor.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Sums four Speedtest columns for one trigger type over a time span; BETWEEN includes both
     * ends. Per bindSpeedtest those columns hold getProgress, getThreadIndex, getSampleSize and
     * getBytesReceived. Returns 0 on failure.
     */
    public long sumTraffic(final TimeSpan span, final TestTrigger type) {
        Cursor c = null;
        long result = 0;
        try {
            c = database.rawQuery("SELECT SUM(filesize + filesize_upload + website_size + videodata)"
                            + " FROM Speedtest WHERE type=? AND date BETWEEN ? and ?",
                    new String[]{
                            Integer.toString(type.getId()),
                            Long.toString(span.getStart()),
                            Long.toString(span.getEnd())
                    });
            c.moveToNext();
            result = c.getLong(0);

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Stores two numbers in one double as y + x * 100000, for example x = 12, y = 345.6 gives
     * 1200345.6. Round trips need a whole x of 0 or more and y in [0, 100000).
     */
    private Double packCoordinates(double x, double y) {
        return y + x * 100000;
    }

    /**
     * Recovers x by truncating value / 100000 and y as the remainder, so 1200345.6 gives 12 and
     * 345.6. A fractional x does not come back: 2.5 with y = 10 packs to 250010 and unpacks to 2
     * and 50010. Null gives {0, 0}.
     */
    private double[] unpackCoordinates(Double value) {
        double[] res = {0.0, 0.0};
        if (value != null) {
            double x = (int) (value / 100000.0);
            res[0] = x;
            res[1] = value - x * 100000;
        }
        return res;
    }

    /**
     * Returns -1 on failure, so callers can tell an error from an empty queue.
     */
    public int countTxMessages() {
        try {
            return (int) txMessageCount.simpleQueryForLong();

        } catch (Exception e) {
            Monitor.logError(e);
        }
        return -1;
    }

    /**
     * Returns true whenever the delete ran, even if no row had that id; false means only that an
     * exception was logged.
     */
    public boolean deleteTxMessage(int id) {
        try {
            database.delete("TxMessages", "id=" + id, null);
            return true;
        } catch (Exception e) {
            Monitor.logError(e);
        }
        return false;
    }

    /**
     * Like deleteTxMessage, this returns true even when no row has that id.
     */
    public boolean updateTxFlags(int id, int flags) {
        try {
            ContentValues values = new ContentValues();
            values.put("iTxFlags", flags);
            database.update("TxMessages", values, "id=" + id, null);
            return true;
        } catch (Exception e) {
            Monitor.logError(e);
        }
        return false;
    }

    /**
     * Returns the total rows removed by both deletes, or -1 on failure.
     */
    public int deleteTxMessagesBefore(long intervalMs) {
        try {
            int deleted = 0;

            // Calculate valid range (+- intervalMs from now) in wall clock time
            long now = SystemStats.getCurrentDate().getTime();

            // Delete all records outside valid range; keep records in valid range
            deleted += database.delete("TxMessages", "dtCreated < " + (now - intervalMs), null);
            // With intervalMs of one hour, a message stamped two hours after now is deleted here,
            // and one stamped 30 minutes after now is kept.
            deleted += database.delete("TxMessages", "dtCreated > " + (now + intervalMs), null);

            return deleted;
        } catch (Exception e) {
            Monitor.logError(e);
        }
        return -1;
    }

    /**
     * Fills txMessage from one row chosen with limit "1" and no ordering, returning false when the
     * table is empty. Columns are taken by table position: 0 is the row id and goes to
     * setRetryCount, then dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone and iType. Query
     * errors are not caught here.
     */
    public boolean loadTxMessage(UploadConfig txMessage) {
        Cursor cur;
        boolean hasTransaction = false;

        cur = query("TxMessages", null, null, null, null, null, null, "1");
        if (cur.moveToFirst()) {
            txMessage.setRetryCount(cur.getInt(0))
                    .setTimestamp(cur.getLong(1))
                    .setExtraInfo(TxFlags.unpack(cur.getInt(2)))
                    .setPriority(cur.getInt(3))
                    .setUploadUrl(cur.getString(4))
                    .setDestinationCode(cur.getInt(5))
                    .setType(UploadType.fromCode(cur.getInt(6)));

            hasTransaction = true;
        }
        cur.close();

        return hasTransaction;
    }

    /**
     * Binds the six values in table column order after id, so loadTxMessage's positions 1 to 6
     * give them back through the matching setters, with TxFlags.pack and unpack as the pair for
     * the flags. Returns the row id or -1.
     */
    public long saveTxMessage(UploadConfig txMessage) {
        try {
            txMessageInsert.bindString(1, Long.toString(txMessage.getTimestamp()));
            txMessageInsert.bindString(2, String.valueOf(txMessage.getExtraInfo().pack()));
            txMessageInsert.bindString(3, Integer.toString(txMessage.getPriority()));
            txMessageInsert.bindString(4, txMessage.getUploadUrl());
            txMessageInsert.bindString(5, Integer.toString(txMessage.getDestinationCode()));
            txMessageInsert.bindString(6, Integer.toString(txMessage.getType().getCode()));
            return txMessageInsert.executeInsert();

        } catch (Exception e) {
            Monitor.logError(e);
        }
        return -1L;
    }

    /**
     * Reads the CDR rows with iType 0, 1 or 2 into an array filled from the end, so the first
     * cursor row lands at index count - 1. An empty result or a failure gives a zero-length array.
     */
    public TrafficRecord[] getCdrStatistics() {
        TrafficRecord[] result = new TrafficRecord[]{};
        Cursor c = null;
        try {
            c = query("CdrStatistics", null, "iType = 0 or iType = 1 or iType = 2", null, null, null, null, null);

            int count = c.getCount();
            if (count > 0) {
                result = new TrafficRecord[count];
                c.moveToFirst();
                int i = count - 1;
                do {
                    TrafficRecord cdr = new TrafficRecord();
                    cdr.setTimestamp(c.getLong(0));
                    cdr.setType(c.getInt(1));
                    cdr.setDirection(c.getInt(2));
                    cdr.setValue(c.getInt(3));
                    result[i--] = cdr;
                } while (c.moveToNext());
            }

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Builds a map from day key to QoS counters, sorted by day. If two rows share a dtDay, the
     * later cursor row replaces the earlier one.
     */
    public TreeMap<Integer, QosCounters> getQosMap() {
        TreeMap<Integer, QosCounters> db_qosmap = new TreeMap<>();
        Cursor qosCursor = null;
        try {
            qosCursor = query("QOS", null, null, null, null, null, null, null);

            if (qosCursor.getCount() > 0) {
                qosCursor.moveToFirst();
                do {
                    int dtDay = qosCursor.getInt(1);
                    int iInService = qosCursor.getInt(2);
                    int iOutofService = qosCursor.getInt(3);
                    int iEmergencyOnly = qosCursor.getInt(4);
                    int iPowerOff = qosCursor.getInt(5);

                    // The constructor takes emergency-only before out-of-service, which is a
                    // different order from the table columns read just above.
                    QosCounters qosCnt = new QosCounters(iInService, iEmergencyOnly, iOutofService, iPowerOff);
                    db_qosmap.put(dtDay, qosCnt);

                } while (qosCursor.moveToNext());
            }

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            if (qosCursor != null) {
                qosCursor.close();
            }
        }

        return db_qosmap;
    }

    /**
     * Replaces the QoS row for dtDay and prunes old days in one transaction. It returns false for
     * null counters or on any failure, and the inner catch rolls back both the prune and the
     * insert.
     */
    public boolean saveQos(QosCounters qosCnt, int dtDay, int store_qos_days) {
        if (qosCnt == null) {
            return false;
        }

        try {
            long begin = dtDay - store_qos_days;
            database.beginTransaction();

            try {
                String select = null;

                // Remove stored QOS values older than x days and old values from 1 year ago
                if (begin < 1) {
                    select = "(dtDay <= " + (begin + 365) + " and dtDay > " + dtDay + ")";
                } else {
                    select = "(dtDay <= " + begin + ")";
                }

                // PRECOND: ( select != null )
                if (select != null) {
                    // The existing row for dtDay itself is also deleted, so the insert below
                    // replaces it instead of leaving a second row for the same day.
                    select = select + " or ( dtDay = " + dtDay + ")";
                }

                database.delete("QOS", select, null);

                qosInsert.bindLong(1, dtDay);
                qosInsert.bindLong(2, qosCnt.getInService());
                qosInsert.bindLong(3, qosCnt.getOutOfService());
                qosInsert.bindLong(4, qosCnt.getEmergencyOnly());
                qosInsert.bindLong(5, qosCnt.getPowerOff());

                qosInsert.execute();

                database.setTransactionSuccessful();

            } catch (Exception e) {
                Monitor.logError(e);
                return false;

            } finally {
                database.endTransaction();
            }

            return true;
        } catch (Exception e) {
            Monitor.logError(e);
        }

        return false;
    }

    /**
     * Loads only the iType 1 rows into the caller's map keyed by iDay, overwriting entries with
     * the same day. Columns 1 to 4 go to mobileRx, wifiRx, mobileTx and wifiTx, which is the order
     * saveTotalTraffic writes them.
     */
    public void loadTotalTraffic(Map<Integer, TrafficCounter> totalTraffic) {
        Cursor cursor = null;
        Integer iDay = 0;
        try {

            cursor = query("TotalTraffic", null, "iType = 1", null, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {

                    iDay = cursor.getInt(0);
                    TrafficCounter trafficCnt = new TrafficCounter();
                    trafficCnt.mobileRx = cursor.getLong(1);
                    trafficCnt.wifiRx = cursor.getLong(2);
                    trafficCnt.mobileTx = cursor.getLong(3);
                    trafficCnt.wifiTx = cursor.getLong(4);
                    totalTraffic.put(iDay, trafficCnt);

                } while (cursor.moveToNext());
            }


        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Replaces all iType 1 rows with the map's entries inside one transaction, so an insert
     * failure leaves the previous rows in place. Each counter's four values are written by
     * position in the order loadTotalTraffic reads them.
     */
    public void saveTotalTraffic(TreeMap<Integer, TrafficCounter> map) {
        if (map == null) {
            return;
        }

        try {
            database.beginTransaction();
            try {
                database.delete("TotalTraffic", "iType = 1", null);

                for (Map.Entry<Integer, TrafficCounter> item : map.entrySet()) {
                    TrafficCounter trafficCnt = item.getValue();
                    // The day key is bound as text, and the INTEGER affinity of iDay stores it as
                    // a number.
                    totalTrafficInsert.bindString(1, item.getKey().toString());
                    totalTrafficInsert.bindLong(2, trafficCnt.mobileRx);
                    totalTrafficInsert.bindLong(3, trafficCnt.wifiRx);
                    totalTrafficInsert.bindLong(4, trafficCnt.mobileTx);
                    totalTrafficInsert.bindLong(5, trafficCnt.wifiTx);
                    totalTrafficInsert.bindLong(6, 1);

                    totalTrafficInsert.execute();
                }

                database.setTransactionSuccessful();

            } catch (Exception e) {
                Monitor.logError(e);

            } finally {
                database.endTransaction();
            }

        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Rewrites all trace data in one transaction: clearTraces empties the three trace tables, then
     * each non-null trace writes itself through saveToDatabase. Any exception, including one from
     * clearTraces, rolls back the whole rewrite and returns false.
     */
    public boolean saveTraceEntries(Hashtable<Integer, TrafficTrace> traces) {
        try {
            database.beginTransaction();
            try {
                clearTraces();

                if (traces != null) {
                    Enumeration<Integer> keys = traces.keys();

                    while (keys.hasMoreElements()) {
                        final TrafficTrace trace = traces.get(keys.nextElement());
                        if (trace != null) {
                            trace.saveToDatabase(this);
                        }
                    }
                }

                database.setTransactionSuccessful();

            } catch (Exception e) {
                Monitor.logError(e);
                return false;

            } finally {
                database.endTransaction();
            }

            return true;
        } catch (Exception e) {
            Monitor.logError(e);
        }

        return false;
    }

    /**
     * Every value is bound directly, so a null operator string or null cell info throws; the error
     * is logged and no row is written.
     */
    public void saveConnectTest(ConnectTestRecord connectTest) {
        try {
            connectTestInsert.bindLong(1, connectTest.getTimestamp());
            connectTestInsert.bindString(2, connectTest.getOperator());
            connectTestInsert.bindLong(3, connectTest.getNetworkType());
            connectTestInsert.bindString(4, connectTest.getCellInfo().toString());
            connectTestInsert.bindLong(5, connectTest.getLocation());
            connectTestInsert.bindLong(6, connectTest.getSignal());
            connectTestInsert.bindLong(7, connectTest.getDelay());
            connectTestInsert.bindLong(8, connectTest.getResponseCode());
            connectTestInsert.bindLong(9, connectTest.getErrorCode());
            connectTestInsert.bindLong(10, connectTest.getNetworkTypePre());
            connectTestInsert.executeInsert();

        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Counts connect tests newer than time that failed. A row fails when its response code is not
     * 200, 304 or -1 and its error code is not -1, or when its error code is above 0. So 404 with
     * error 0 counts, 200 with error 5 counts, and -1 with error 0 does not.
     */
    public int countFailedConnectTests(long time, NetworkType type) {
        String query = "select count(*) from ConnectTest where dtTs > ?"
                + " AND ((iResponseCode != 200 AND iResponseCode != 304 AND iResponseCode != -1 AND iErrorCode != -1) OR iErrorCode > 0)";
        // MOBILE keeps rows whose iNwTypePre is above -1 and WIFI keeps rows where it is exactly
        // -1; any other type, null included, adds no filter.
        if (type == NetworkType.MOBILE) {
            query += " AND iNwTypePre > -1 ";
        } else if (type == NetworkType.WIFI) {
            query += " AND iNwTypePre == -1";
        }

        long result = 0;
        try {
            // The statement is compiled per call because the SQL depends on the type; a failure is
            // logged and 0 is returned.
            SQLiteStatement statement = database.compileStatement(query);
            statement.bindLong(1, time);
            result = statement.simpleQueryForLong();
            statement.close();

        } catch (SQLiteDoneException e) {
            // ignore

        } catch (Exception e) {
            Monitor.logError(e);
        }
        return (int) result;
    }

    /**
     * Counts all connect tests after time, with the same network filter as
     * countFailedConnectTests. Returns 0 on failure.
     */
    public int countConnectTests(long time, NetworkType type) {
        String query = "select count(*) from ConnectTest where dtTs > ?";

        if (type == NetworkType.MOBILE) {
            query += " AND iNwTypePre > -1 ";
        } else if (type == NetworkType.WIFI) {
            query += " AND iNwTypePre == -1";
        }

        long result = 0;
        try {
            SQLiteStatement statement = database.compileStatement(query);
            statement.bindLong(1, time);

            result = statement.simpleQueryForLong();
            statement.close();

        } catch (SQLiteDoneException e) {
            // ignore

        } catch (Exception e) {
            Monitor.logError(e);
        }
        return (int) result;
    }

    public void clearConnectTest() {
        deleteTable("ConnectTest");
    }

    /**
     * Computes a midnight on the clock shifted by the default zone offset, goes back days whole
     * days, and deletes rows whose dtTs is below that. With offset 0, days = 2 and now at 15:00 on
     * day D, the threshold is 00:00 on D-2, so rows from D-2, D-1 and D are kept. Returns rows
     * deleted, or -1.
     */
    public int deleteConnectTestsBefore(int days) {
        try {
            int deleted = 0;

            // Keep records up to days from now, delete all others
            final long now = SystemStats.getCurrentTimeMillis();

            // Midnight of the current day, computed on the time zone shifted timestamp
            final long todayMidnight = now + TimeZone.getDefault().getOffset(now);
            final long threshold = (todayMidnight - (todayMidnight % (24 * 60 * 60 * 1000))) - days * BUCKET_DURATION_MS;

            final String where = "dtTs < ? ";
            deleted += database.delete("ConnectTest", where, new String[]{String.valueOf(threshold)});

            return deleted;
        } catch (Exception e) {
            Monitor.logError(e);
        }
        return -1;
    }

    public void saveCdr(TrafficRecord cdr) {
        upsertCdr(cdr);
    }

    /**
     * Saves each record with a value above 0 through upsertCdr; records with 0 or negative values
     * are skipped.
     */
    public void saveCdrStatistics(TrafficRecord[] cdrStatistics) {
        if (cdrStatistics != null && cdrStatistics.length > 0) {
            for (TrafficRecord cdr : cdrStatistics) {
                if (cdr.getValue() > 0) {
                    saveCdr(cdr);
                }
            }
        }
    }

    /**
     * Adds the record's value to the stored counter for the same day, type and direction, and
     * returns the rows changed: 0 when there is no such row yet. Only SQLException is caught.
     */
    private int updateCdr(TrafficRecord cdr) {
        int rows = 0;
        try {
            final String query = "UPDATE OR ABORT CdrStatistics SET iValue = iValue + " + cdr.getValue()
                    + " WHERE dtTs = ? AND iType = ? AND iDir = ?";
            final SQLiteStatement statement = database.compileStatement(query);
            statement.bindLong(1, DateUtil.getStartOfDay(cdr.getTimestamp()));
            statement.bindLong(2, cdr.getType());
            statement.bindLong(3, cdr.getDirection());
            rows = statement.executeUpdateDelete();

        } catch (SQLException e) {
            Monitor.logError(e);
        }
        return rows;
    }

    /**
     * Uses updateCdr first and inserts a new row only when nothing was updated. Two records for
     * the same day, type 1 and direction 0 with values 3 and 4 leave one row with iValue 7.
     * Timestamps are reduced to DateUtil.getStartOfDay, so every record of a day shares a key.
     */
    @Deprecated
    public void upsertCdr(TrafficRecord cdr) {
        // insert new record if we haven't updated anything
        if (updateCdr(cdr) <= 0) {
            final ContentValues values = new ContentValues(4);
            values.put("dtTs", DateUtil.getStartOfDay(cdr.getTimestamp()));
            values.put("iType", cdr.getType());
            values.put("iDir", cdr.getDirection());
            values.put("iValue", cdr.getValue());
            try {
                database.insert("CdrStatistics", null, values);

            } catch (Exception e) {
                Monitor.logError(e);
            }
        }
    }

    /**
     * Sums iValue for one direction and any of the given types over [start, stop). For nwTypes {1,
     * 3, 5} the SQL ends in "( iType = ? OR iType = ? OR iType = ?)" and the types are bound at
     * positions 4, 5 and 6. An empty array throws at nwTypes[0], which is logged, and 0 is
     * returned.
     */
    public int sumCdr(long start, long stop, int[] nwTypes, int direction) {
        SQLiteStatement statement = null;
        int sum = 0;
        try {
            String query = "select sum(iValue) from CdrStatistics where dtTs >= ? AND dtTs < ? AND iDir = ? AND ( iType = ?";

            if (nwTypes.length > 1) {
                for (int i = 1; i < nwTypes.length; i++) {
                    query += " OR iType = ?";
                }
            }

            query += ")";
            statement = database.compileStatement(query);

            statement.bindLong(1, start);
            statement.bindLong(2, stop);
            statement.bindLong(3, direction);

            statement.bindLong(4, nwTypes[0]);

            if (nwTypes.length > 1) {
                for (int i = 1; i < nwTypes.length; i++) {
                    statement.bindLong(i + 4, nwTypes[i]);
                }
            }

            sum = (int) statement.simpleQueryForLong();

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return sum;
    }

    /**
     * Uses the same shifted-midnight threshold as deleteConnectTestsBefore, here on
     * CdrStatistics.dtTs. Returns rows deleted, or -1.
     */
    public int deleteCdrBefore(int days) {
        try {
            int deleted = 0;

            // Keep records up to days from now, delete all others
            final long now = SystemStats.getCurrentTimeMillis();

            // Midnight of the current day, computed on the time zone shifted timestamp
            final long todayMidnight = now + TimeZone.getDefault().getOffset(now);
            final long threshold = (todayMidnight - (todayMidnight % (24 * 60 * 60 * 1000))) - days * BUCKET_DURATION_MS;

            final String where = "dtTs < ? ";
            deleted += database.delete("CdrStatistics", where, new String[]{String.valueOf(threshold)});

            return deleted;
        } catch (Exception e) {
            Monitor.logError(e);
        }
        return -1;
    }

    /**
     * Returns tasks whose [dtStart, dtEnd] overlaps the window: dtEnd at or after startDt and
     * dtStart before endDt. A task from 10 to 20 is found for a window of 15 to 30 but not for 21
     * to 30. If one row fails to decode, the loop stops and the tasks read so far are returned.
     */
    public List<TaskConfig> getSchedTasks(long startDt, long endDt) {
        Cursor cursor = null;
        List<TaskConfig> result = new ArrayList<TaskConfig>();
        try {
            final String query = "SELECT * FROM SchedTasks WHERE dtEnd >= ".concat(String.valueOf(startDt))
                    .concat(" AND dtStart < ").concat(String.valueOf(endDt));

            cursor = database.rawQuery(query, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        result.add(cursorToSchedTask(cursor));
                    } while (cursor.moveToNext());
                }
            }

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Column 6 is sData and column 7 is iState. Any decode or JSON error propagates, and
     * getSchedTasks catches it.
     */
    private TaskConfig cursorToSchedTask(Cursor cur) throws Exception {
        final String base64 = cur.getString(6);

        // decode base64 and decipher
        final byte[] bytes = Base64.decode(base64.getBytes(), Base64.NO_WRAP);
        // The Base64-decoded bytes are passed to DataCodec.crc64Update with the same seed constant
        // saveSchedTaskWithState uses, and the JSON is parsed from those bytes afterwards.
        DataCodec.crc64Update(bytes, 0, bytes.length, -8526607216885045059L);

        final JSONObject obj = new JSONObject(new String(bytes));

        TaskConfig result = new TaskConfigParser().fromJson(obj);

        result.setState(cur.getInt(7));

        return result;
    }

    /**
     * Saves with state 0 through the stateful variant.
     */
    public void saveSchedTask(String type, String name, String id, long startDt, long endDt, String formatted) {
        saveSchedTaskWithState(type, name, id, startDt, endDt, formatted, 0);
    }

    /**
     * Upsert by sIdentifier: updates every row with that identifier, and only when none was
     * updated, or the update threw, inserts a new row. The JSON is transformed with DataCodec and
     * stored as Base64 text without line breaks.
     */
    public void saveSchedTaskWithState(String type, String name, String id, long startDt, long endDt, String formatted,
                                       int state) {
        final ContentValues values = new ContentValues(7);
        values.put("sType", type);
        values.put("sName", name);
        values.put("sIdentifier", id);
        values.put("dtStart", startDt);
        values.put("dtEnd", endDt);

        // encrypt JSON
        final byte[] sjson = formatted.getBytes();
        final long seed = -8526607216885045059L;
        // Applied to sjson before encoding; the seed must match the one cursorToSchedTask passes
        // when reading sData back.
        DataCodec.xorKeystream(sjson, 0, sjson.length, seed);

        final String enc = new String(Base64.encode(sjson, Base64.NO_WRAP));
        values.put("sData", enc);
        values.put("iState", state);

        int updated = 0;
        try {
            updated = updateSchedTask(id, values);

        } catch (Exception e) {
            Monitor.logError(e);
        }
        if (updated <= 0) {
            try {
                database.insert("SchedTasks", null, values);

            } catch (Exception e) {
                Monitor.logError(e);
            }
        }
    }

    /**
     * Returns the rows updated. It has no catch, so callers such as saveSchedTaskWithState handle
     * failures.
     */
    public int updateSchedTask(String id, ContentValues values) {
        return database.update("SchedTasks", values, "sIdentifier = ?", new String[]{id});
    }

    /**
     * Deletes tasks whose end is before endBefore and returns how many, or 0 on failure.
     */
    public int deleteSchedTasksEndedBefore(long endBefore) {
        int count = 0;
        try {
            count += database.delete("SchedTasks", "dtEnd < ? ", new String[]{String.valueOf(endBefore)});

        } catch (Exception e) {
            Monitor.logError(e);
        }
        return count;
    }

    /**
     * Builds an AND of the filters that are set: a non-empty type, name or id, startBefore > 0
     * (matching dtStart > startBefore), endAfter > 0 (matching dtEnd < endAfter) and state != -1.
     * With every filter off the clause is empty, and SQLiteDatabase.delete then removes all rows.
     * The string arguments must not be null.
     */
    public int deleteSchedTasks(String type, String name, String id, long startBefore, long endAfter, int state) {
        int count = 0;
        List<String[]> where = new ArrayList<String[]>();
        String[] clause;

        if (type.length() > 0) {
            where.add(new String[]{"sType = ?", type});
        }
        if (name.length() > 0) {
            where.add(new String[]{"sName = ?", name});
        }
        if (id.length() > 0) {
            where.add(new String[]{"sIdentifier = ?", id});
        }
        if (startBefore > 0) {
            where.add(new String[]{"dtStart > ?", String.valueOf(startBefore)});
        }
        if (endAfter > 0) {
            where.add(new String[]{"dtEnd < ?", String.valueOf(endAfter)});
        }
        if (state != -1) {
            where.add(new String[]{"iState = ?", String.valueOf(state)});
        }

        final String[] args = new String[where.size()];
        String query = "";
        // Joins the collected clauses in order and keeps args aligned with them, so the i-th "?"
        // is bound to args[i].
        for (int i = 0; i < where.size(); i++) {
            clause = where.get(i);
            query += i == 0 ? clause[0] : " AND ".concat(clause[0]);
            args[i] = clause[1];
        }
        try {
            count += database.delete("SchedTasks", query, args);

        } catch (Exception e) {
            Monitor.logError(e);
        }
        return count;
    }

    /**
     * Inserts each sample in one transaction. A sample that fails, for example on a repeated
     * (date, id, dBm_value) key, is logged and skipped while the others are still committed. A
     * null list throws inside the outer try and nothing is committed.
     */
    public void saveSignalStrengths(List<SignalStrengthSample> samples) {
        try {
            database.beginTransaction();
            try {
                for (SignalStrengthSample sample : samples) {
                    try {
                        signalStrengthInsert.bindLong(1, sample.getTimestamp());
                        signalStrengthInsert.bindLong(2, sample.getCellId());
                        signalStrengthInsert.bindLong(3, sample.getStrength());
                        signalStrengthInsert.bindLong(4, sample.getCount());

                        signalStrengthInsert.executeInsert();
                    } catch (Exception e) {
                        Monitor.logError(e);
                    }
                }

                database.setTransactionSuccessful();

            } catch (Exception e) {
                Monitor.logError(e);

            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Merges every sample at or after time into the caller's map under a label picked from its id:
     * 1 to 4 give the four labels, any other id gives "off". Existing histograms are added to, so
     * loading twice into the same map counts each sample twice.
     */
    public void loadSignalStrengths(HashMap<String, StrengthHistogram> signalStrengths, long time) {
        Cursor cursor = null;
        try {
            // @formatter:off
            cursor = query(
                    "SignalStrength",
                    null,
                    "date >= ?",
                    new String[]{String.valueOf(time)},
                    null,
                    null,
                    null,
                    null
            );
            // @formatter:on

            if (cursor.moveToFirst()) {
                // Values are read as strings and parsed, so a non-numeric stored value throws and
                // ends the load with the samples merged so far.
                do {
                    SignalStrengthSample sample = new SignalStrengthSample(
                            Long.parseLong(cursor.getString(0)),
                            Integer.parseInt(cursor.getString(1)),
                            Integer.parseInt(cursor.getString(2)),
                            Integer.parseInt(cursor.getString(3)));

                    String type = "off";
                    if (sample.getCellId() == 1) {
                        type = "mobile GSM";
                    } else if (sample.getCellId() == 2) {
                        type = "mobile LTE";
                    } else if (sample.getCellId() == 3) {
                        type = "wifi GSM";
                    } else if (sample.getCellId() == 4) {
                        type = "wifi LTE";
                    }

                    StrengthHistogram histogram = signalStrengths.get(type);
                    if (histogram == null) {
                        histogram = new StrengthHistogram();
                        histogram.add(sample.getStrength(), sample.getCount(), 0L);
                        signalStrengths.put(type, histogram);
                    } else {
                        histogram.add(sample.getStrength(), sample.getCount(), 0L);
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unlike most methods here, this has no catch, so a delete error reaches the caller.
     */
    public void deleteSignalStrengthsBefore(long time) {
        database.delete("SignalStrength", "date < ?", new String[]{String.valueOf(time)});
    }

    /**
     * Replaces the FT table with the given entries in one transaction. Each slot becomes a row
     * keyed by its slot index in the date column and the entry's package name, with uid always 0.
     * A failing row is logged and skipped without rolling back the others.
     */
    public void saveFt(HashMap<String, FaceTimeEntry> entries) {
        try {
            database.beginTransaction();
            try {
                // delete old entries
                database.delete("FT", null, null);

                // saving the current entries
                for (FaceTimeEntry entry : entries.values()) {
                    SparseArray<Slot> slots = entry.getSlots();
                    for (int i = 0; i < slots.size(); i++) {
                        Slot slot = slots.valueAt(i);
                        Integer key = slots.keyAt(i);
                        try {
                            ftInsert.bindLong(1, key.intValue());
                            ftInsert.bindLong(2, slot.starts);
                            ftInsert.bindLong(3, slot.durationSeconds);
                            ftInsert.bindString(4, entry.getPackageName());
                            ftInsert.bindLong(5, 0);
                            ftInsert.executeInsert();

                        } catch (Exception e) {
                            Monitor.logError(e);
                        }
                    }
                }

                database.setTransactionSuccessful();

            } catch (Exception e) {
                Monitor.logError(e);

            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Groups rows by name into FaceTimeEntry objects, creating one the first time a name appears,
     * and restores each slot by its index. The uid column is read and not used.
     */
    public HashMap<String, FaceTimeEntry> loadFt() {
        HashMap<String, FaceTimeEntry> entries = new HashMap<String, FaceTimeEntry>();
        Cursor cursor = null;
        try {
            cursor = query("FT", null, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    int slotIndex = (int) cursor.getLong(0);
                    int starts = (int) cursor.getLong(1);
                    int duration = (int) cursor.getLong(2);
                    String name = cursor.getString(3);
                    cursor.getLong(4);

                    FaceTimeEntry entry = entries.get(name);
                    if (entry == null) {
                        entry = new FaceTimeEntry(name);
                        entries.put(name, entry);

                    }
                    entry.setSlot(slotIndex, duration, starts);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }

    /**
     * Deletes rows at or older than retainDays whole days before now, then inserts every status in
     * one transaction. With retainDays 3, rows at or below now minus 259,200,000 ms go. A repeated
     * ts makes the insert fail, and the whole save, delete included, rolls back with false.
     */
    public boolean saveBatteries(final TreeMap<Long, BatteryStatus> batteries, int retainDays) {
        if (batteries == null) {
            return false;
        }
        final long now = SystemStats.getCurrentTimeMillis();
        try {
            final long dateMin = now - (long) retainDays * BUCKET_DURATION_MS;

            database.beginTransaction();
            try {
                database.delete("Battery", "(ts <= " + dateMin + ")", null);

                for (BatteryStatus battery : batteries.values()) {
                    batteryInsert.bindLong(1, battery.getTimestamp());
                    batteryInsert.bindLong(2, battery.getLevel());
                    batteryInsert.bindLong(3, battery.getStatus());
                    batteryInsert.bindLong(4, battery.getVoltage());
                    batteryInsert.bindLong(5, battery.getTemperature());
                    batteryInsert.bindLong(6, battery.getDisplayState());
                    batteryInsert.bindLong(7, battery.getDozeMode().getValue());
                    batteryInsert.bindLong(8, battery.getPowerSaveMode().getValue());
                    batteryInsert.bindLong(9, battery.getBatteryOptimization().getValue());

                    batteryInsert.execute();
                }

                database.setTransactionSuccessful();

            } catch (Exception e) {
                Monitor.logError(e);
                return false;

            } finally {
                database.endTransaction();
            }

            return true;

        } catch (Exception e) {
            Monitor.logError(e);
        }

        return false;
    }

    /**
     * Rebuilds every Battery row; keys are timestamps, so the TreeMap comes back in ascending time
     * order. The three state codes go through their enums' fromValue.
     */
    public TreeMap<Long, BatteryStatus> loadBatteries() {
        final TreeMap<Long, BatteryStatus> results = new TreeMap<>();
        Cursor cursor = null;
        try {
            cursor = query("Battery", null, null, null, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // @formatter:off
                    final long timestamp    = cursor.getLong(0);
                    final int pct           = cursor.getInt(1);
                    final int bat           = cursor.getInt(2);
                    final int voltage       = cursor.getInt(3);
                    final int temperature   = cursor.getInt(4);
                    final int display       = cursor.getInt(5);
                    final int doze          = cursor.getInt(6);
                    final int powersave     = cursor.getInt(7);
                    final int batteryopt     = cursor.getInt(8);

                    final DozeState dozeState = DozeState.fromValue(doze);
                    final PowerSaveState powerSaveState = PowerSaveState.fromValue(powersave);
                    final BatteryOptimization batteryOptState = BatteryOptimization.fromValue(batteryopt);

                    final BatteryStatus battery = new BatteryStatus(timestamp,
                            pct, bat, voltage, temperature, display, dozeState, powerSaveState, batteryOptState);
                    // @formatter:on

                    results.put(timestamp, battery);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Cutoff days are counted from the start of today: rows with ts at or below startOfDay minus
     * retainDays days are deleted, then each record is inserted or replaces the row with the same
     * (ts, rat, display). A failure rolls back both steps and returns false.
     */
    public boolean saveRatDurations(final List<ConnectionRecord> records, int retainDays) {
        if (records == null) {
            return false;
        }
        final long now = DateUtil.getStartOfDay(SystemStats.getCurrentTimeMillis());
        try {
            final long dateMin = now - (long) retainDays * BUCKET_DURATION_MS;

            database.beginTransaction();
            try {
                database.delete("RATDuration", "(ts <= " + dateMin + ")", null);

                for (ConnectionRecord record : records) {
                    // @formatter:off
                    ratDurationInsert.bindLong(1, record.timestamp);
                    ratDurationInsert.bindLong(2, record.networkType);
                    ratDurationInsert.bindLong(3, record.connected ? 1L : 0L);
                    ratDurationInsert.bindLong(4, record.durationMs);
                    // @formatter:on

                    ratDurationInsert.execute();
                }

                database.setTransactionSuccessful();

            } catch (Exception e) {
                Monitor.logError(e);
                return false;

            } finally {
                database.endTransaction();
            }

            return true;
        } catch (Exception e) {
            Monitor.logError(e);
        }

        return false;
    }

    /**
     * Reads records from the start of the day retainDays - 1 days ago onwards, so retainDays 1
     * gives only today and retainDays 7 gives today plus the six days before.
     */
    public List<ConnectionRecord> loadRatDurations(int retainDays) {
        final List<ConnectionRecord> results = new ArrayList<>();
        final long now = DateUtil.getStartOfDay(SystemStats.getCurrentTimeMillis());
        final long start = now - (retainDays - 1) * BUCKET_DURATION_MS;
        Cursor cursor = null;
        try {
            // @formatter:off
            cursor = query(
                    "RATDuration",
                    null,
                    "(ts >= " + start + ")",
                    null,
                    null,
                    null,
                    null,
                    null
            );
            // @formatter:on

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // @formatter:off
                    final ConnectionRecord record = new ConnectionRecord();
                    record.timestamp = cursor.getLong(0);
                    record.networkType = cursor.getInt(1);
                    record.connected = cursor.getInt(2) > 0;
                    record.durationMs = cursor.getLong(3);
                    // @formatter:on

                    results.add(record);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Replaces only the buckets of the given connection type in one transaction; rows of the other
     * type are kept. Returns true only when the transaction was marked successful. A key conflict
     * between two buckets rolls back the whole replacement.
     */
    public boolean saveAppDataBuckets(final List<NetworkBucket> buckets, ConnectionType type) {
        if (buckets == null) {
            return false;
        }
        try {
            database.beginTransaction();
            try {
                database.delete("AppDataBuckets", "technology = " + type.code, null);

                for (NetworkBucket bucket : buckets) {
                    // @formatter:off
                    appDataBucketInsert.bindLong(1, bucket.getUid());
                    appDataBucketInsert.bindLong(2, bucket.getStartTs());
                    appDataBucketInsert.bindLong(3, bucket.getEndTs());
                    appDataBucketInsert.bindLong(4, bucket.getRxBytes());
                    appDataBucketInsert.bindLong(5, bucket.getTxBytes());
                    appDataBucketInsert.bindLong(6, bucket.getRoaming());
                    appDataBucketInsert.bindLong(7, bucket.getState());
                    appDataBucketInsert.bindLong(8, type.code);
                    appDataBucketInsert.bindLong(9, bucket.isSynthetic() ? 1L : 0L);
                    // @formatter:on

                    appDataBucketInsert.execute();
                }

                database.setTransactionSuccessful();

            } catch (Exception e) {
                Monitor.logError(e);
                return false;

            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            Monitor.logError(e);
            return false;
        }

        return true;
    }

    /**
     * Loads every stored remote task id with its max age in seconds and last run time in
     * milliseconds, in table order. Returns an empty list on failure.
     */
    public List<RemoteTaskId> loadRemoteTaskIds() {
        final List<RemoteTaskId> results = new ArrayList<>();
        Cursor cursor = null;
        try {
            // @formatter:off
            cursor = query(
                    "RemoteTaskIds",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
            // @formatter:on

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // @formatter:off
                    final RemoteTaskId remoteTaskId = new RemoteTaskId(
                            cursor.getLong(0),
                            cursor.getLong(1),
                            cursor.getLong(2)
                    );
                    // @formatter:on

                    results.add(remoteTaskId);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Replaces the stored ids with the list inside one transaction. A null or empty list returns
     * before touching the table, so it cannot be used to clear stored ids; clearSchedTasks does
     * that.
     */
    public void saveRemoteTaskIds(List<RemoteTaskId> remoteTaskIds) {
        if (remoteTaskIds == null || remoteTaskIds.isEmpty()) {
            return;
        }
        try {
            database.beginTransaction();
            try {
                database.delete("RemoteTaskIds", null, null);

                for (RemoteTaskId remoteTaskId : remoteTaskIds) {
                    // @formatter:off
                    remoteTaskIdInsert.bindLong(1, remoteTaskId.getTaskId());
                    remoteTaskIdInsert.bindLong(2, remoteTaskId.getMaxAgeSec());
                    remoteTaskIdInsert.bindLong(3, remoteTaskId.getLastTimeProcessed());
                    // @formatter:on

                    remoteTaskIdInsert.execute();
                }

                database.setTransactionSuccessful();

            } catch (Exception e) {
                Monitor.logError(e);

            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Deletes states with ts at or before the start of today minus retainDays days. With
     * retainDays 2, anything stamped up to midnight two days ago is removed.
     */
    public void deleteNetworkServiceStatesBefore(int retainDays) {
        try {
            database.beginTransaction();
            final long now = DateUtil.getStartOfDay(SystemStats.getCurrentTimeMillis());
            final long dateMin = now - (long) retainDays * BUCKET_DURATION_MS;
            database.delete("NetworkServiceStates", "ts <= ?", new String[]{String.valueOf(dateMin)});
            database.setTransactionSuccessful();

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            database.endTransaction();
        }
    }

    /**
     * Appends the history without deleting earlier rows. Since (ts, subscriptionId) is the key,
     * one repeated entry makes execute throw, the transaction is not marked successful, and the
     * whole batch rolls back.
     */
    public void saveNetworkServiceStates(List<ServiceStateTrace.RecordBase> history) {
        if (history == null || history.isEmpty()) {
            return;
        }
        try {
            database.beginTransaction();
            try {
                for (ServiceStateTrace.RecordBase entry : history) {
                    // @formatter:off
                    networkStateInsert.bindLong(1, entry.getTs());
                    networkStateInsert.bindLong(2, entry.getServiceStateInt());
                    networkStateInsert.bindLong(3, entry.getSubscriptionId());
                    networkStateInsert.bindLong(4, entry.getMcc());
                    networkStateInsert.bindLong(5, entry.getMnc());
                    networkStateInsert.bindLong(6, entry.getNetworkType());
                    // @formatter:on

                    networkStateInsert.execute();
                }

                database.setTransactionSuccessful();

            } catch (Exception e) {
                Monitor.logError(e);

            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Reads the buckets stored for one connection type. Column 7, technology, is skipped because
     * it equals the filter, and synthetic is true only for the value 1.
     */
    public List<NetworkBucket> loadAppDataBuckets(ConnectionType type) {
        final List<NetworkBucket> results = new ArrayList<>();
        Cursor cursor = null;
        try {
            // @formatter:off
            cursor = query(
                    "AppDataBuckets",
                    null,
                    "technology = ?",
                    new String[]{String.valueOf(type.code)},
                    null,
                    null,
                    null,
                    null
            );
            // @formatter:on

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    final NetworkBucket bucket = new NetworkBucket(
                            cursor.getInt(0), // uid
                            cursor.getLong(1), // startTs
                            cursor.getLong(2), // endTs
                            cursor.getLong(3), // rxBytes
                            cursor.getLong(4), // txBytes
                            cursor.getInt(5), // roaming
                            cursor.getInt(6), // state
                            cursor.getInt(8) == 1 // synthetic
                    );
                    results.add(bucket);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Monitor.logError(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Creates the schema for new databases and migrates old ones; the version passed to the super
     * constructor decides which path SQLiteOpenHelper takes.
     */
    private static class SchemaHelper extends SQLiteOpenHelper {

        SchemaHelper(Context context, String dbName) {
            // Version 39 is the current schema. onCreate builds version 39 directly, and onUpgrade
            // steps any lower version up to it.
            super(context, dbName, null, 39);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Trace(id INTEGER PRIMARY KEY, uid INTEGER,"
                    + " packagename TEXT, applicationname TEXT, iFlags INTEGER)");

            db.execSQL("CREATE TABLE IF NOT EXISTS TraceEntries(id INTEGER PRIMARY KEY,"
                    + " uid INTEGER, start LONG, stop LONG, startrxbytes LONG, stoprxbytes LONG,"
                    + " starttxbytes LONG, stoptxbytes LONG, ismobile BOOLEAN, type INTEGER,"
                    + " usagetime LONG, transfercounter INTEGER, lasttransfer BOOLEAN)");

            db.execSQL("CREATE TABLE IF NOT EXISTS TraceAggregations(id INTEGER PRIMARY KEY,"
                    + " uid INTEGER, timeperiodtype INTEGER, timeperiodkey INTEGER, rxbytesmobile LONG,"
                    + " txbytesmobile LONG, rxbyteswifi LONG, txbyteswifi LONG)");

            db.execSQL("CREATE TABLE IF NOT EXISTS Speedtest(id INTEGER PRIMARY KEY,"
                    + " filesize INTEGER, speed INTEGER, network STRING, date LONG, min REAL, avg REAL, max REAL,"
                    + " stddev REAL, longitude REAL, latitude REAL, filesize_upload INTEGER, speed_upload INTEGER,"
                    + " website STRING, website_size INTEGER, website_time INTEGER, feedback_dl INTEGER, feedback_ul INTEGER,"
                    + " feedback_ping INTEGER, networkdetail STRING,"

                    + " networktype INTEGER, networksubtype INTEGER, networkprovider STRING,"

                    + "videotitle TEXT,"
                    + "videoqual TEXT,"
                    + "videores TEXT,"
                    + "videolength INTEGER,"
                    + "videoloadtime INTEGER,"
                    + "videothroughput REAL,"
                    + "videodata INTEGER,"
                    + "videostallcnt INTEGER,"
                    + "videostalltime INTEGER,"
                    + "videofbstalltime INTEGER,"
                    + "videofbloadtime INTEGER,"
                    + " config INTEGER,"
                    + "videofbthroughput INTEGER,"
                    + "throughputcalc INTEGER," + " type INTEGER)");

            db.execSQL("CREATE TABLE IF NOT EXISTS TxMessages(id INTEGER PRIMARY KEY, dtCreated LONG, "
                    + "iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING, iZone INTEGER, "
                    + "iType INTEGER)");

            db.execSQL("CREATE TABLE IF NOT EXISTS ConnectTest(id INTEGER PRIMARY KEY, "
                    + "dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, "
                    + "iDelay INTEGER, iResponseCode INTEGER, iErrorCode INTEGER, iNwTypePre INTEGER)");

            db.execSQL("CREATE TABLE IF NOT EXISTS QOS(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, "
                    + "iOutofService INTEGER, iEmergencyOnly INTEGER, iPowerOff Integer)");

            db.execSQL("CREATE TABLE IF NOT EXISTS TotalTraffic(iDay INTEGER ," + "rxmobile LONG, txmobile LONG, "
                    + "rxwifi LONG, txwifi LONG, iType INTEGER,  " + "PRIMARY KEY (iDay,iType))");

            db.execSQL("CREATE TABLE IF NOT EXISTS CdrStatistics(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, "
                    + "PRIMARY KEY (dtTs, iType, iDir))");

            db.execSQL("CREATE TABLE IF NOT EXISTS SchedTasks(id INTEGER PRIMARY KEY, "
                    + "sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING, "
                    + "iState INTEGER)");

            db.execSQL("CREATE TABLE IF NOT EXISTS SignalStrength(date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, "
                    + "PRIMARY KEY ( date, id, dBm_value) )");

            db.execSQL("CREATE TABLE IF NOT EXISTS FT(date INTEGER, starts INTEGER, duration INTEGER, name String, uid INTEGER, "
                    + "PRIMARY KEY (date,name) )");

            db.execSQL("CREATE TABLE IF NOT EXISTS Battery(ts INTEGER, level INTEGER, status INTEGER, voltage INTEGER, "
                    + "temperature INTEGER, display INTEGER, dozemode INTEGER, powersavemode INTEGER, batteryoptimization INTEGER, PRIMARY KEY (ts) )");

            db.execSQL("CREATE TABLE IF NOT EXISTS RATDuration(ts INTEGER, rat INTEGER, display INTEGER, duration INTEGER, "
                    + "PRIMARY KEY (ts,rat,display) )");

            db.execSQL("CREATE TABLE IF NOT EXISTS AppDataBuckets(uid INTEGER, startTs INTEGER, endTs INTEGER, "
                    + "rxBytes INTEGER, txBytes INTEGER, roaming INTEGER, state INTEGER, technology INTEGER, synthetic INTEGER, "
                    + "PRIMARY KEY (uid,startTs,roaming,state,technology,synthetic) )");

            db.execSQL("CREATE TABLE IF NOT EXISTS IADQueryResults("
                    + "speedtest_id INTEGER, "
                    + "device_model STRING, "
                    + "downlink_bitrate INTEGER, "
                    + "uplink_bitrate INTEGER, "
                    + "query_type INTEGER, "
                    + "PRIMARY KEY (speedtest_id) )");

            db.execSQL("CREATE TABLE IF NOT EXISTS RemoteTaskIds(id LONG, maxAgeInSec LONG, lastRunTsMs LONG, PRIMARY KEY (id) )");

            db.execSQL("CREATE TABLE IF NOT EXISTS NetworkServiceStates(ts LONG, state INTEGER, subscriptionId INTEGER, "
                    + "mcc INTEGER, mnc INTEGER, nwtype INTEGER, PRIMARY KEY (ts, subscriptionId) )");
        }

        /**
         * Looks the name up in sqlite_master; only table-type entries count.
         */
        private boolean tableExists(SQLiteDatabase db, String table) {
            final String exists = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + table + "'";
            final Cursor cur = db.rawQuery(exists, null);
            final boolean found = cur.getCount() > 0;
            cur.close();
            return found;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each case moves the schema from oldVersion to oldVersion + 1, and the recursive call
            // after the switch runs the next step. Starting at 36, case 36 adds Speedtest.type, 37
            // does nothing, 38 creates NetworkServiceStates, and version 39 hits the default and
            // stops.
            switch (oldVersion) {
                case 1:
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN filesize_upload INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN speed_upload INTEGER DEFAULT 0");
                    break;
                case 2:
                    db.execSQL("CREATE TABLE IF NOT EXISTS TxMessages(id INTEGER PRIMARY KEY,"
                            + " dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING)");
                    break;
                case 3:
                    db.execSQL("ALTER TABLE TraceEntries ADD COLUMN type INTEGER DEFAULT 0");
                    // Map booleans to types
                    db.execSQL("UPDATE TraceEntries SET type = 1 WHERE ismobile = 'false'");
                    db.execSQL("UPDATE TraceEntries SET type = 3 WHERE ismobile = 'true'");
                    break;
                // Reads three values from the old Configuration table, each in its own try so a
                // missing table or unparsable value is skipped, then drops the table whatever the
                // reads returned.
                case 4: {
                    final PrefsEditor editor = new PrefsEditor();
                    Cursor cur = null;
                    try {
                        cur = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'Traffic_Limit'", null);
                        if (cur.moveToFirst()) {
                            Long.parseLong(cur.getString(0));
                        }
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                    try {
                        cur = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'Start_Day'", null);
                        if (cur.moveToFirst()) {
                            Integer.parseInt(cur.getString(0));
                        }
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                    try {
                        cur = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'WarnSpeedtestCellular'",
                                null);
                        if (cur.moveToFirst()) {
                            Boolean.parseBoolean(cur.getString(0));
                        }
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                    editor.apply();

                    // drop the configuration table
                    db.execSQL("DROP TABLE IF EXISTS Configuration");
                    break;
                }
                case 5:
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN website STRING");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_size INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_time INTEGER DEFAULT 0");
                    break;
                case 6:
                    db.execSQL("ALTER TABLE TraceEntries ADD COLUMN usagetime LONG DEFAULT -1");
                    db.execSQL("ALTER TABLE TraceEntries ADD COLUMN transfercounter INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE TraceEntries ADD COLUMN lasttransfer BOOLEAN DEFAULT false");
                    break;
                case 7:
                    db.execSQL("CREATE TABLE IF NOT EXISTS ConnectTest(id INTEGER PRIMARY KEY,"
                            + " dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER)");
                    break;
                case 8:
                    db.execSQL("CREATE TABLE IF NOT EXISTS QOS(id INTEGER PRIMARY KEY, dtDay INTEGER,"
                            + " iInService INTEGER, iOutofService INTEGER, iEmergencyOnly INTEGER)");
                    break;
                case 9:
                    db.execSQL("ALTER TABLE QOS ADD COLUMN iPowerOff INTEGER DEFAULT 0");
                    break;
                case 10:
                    db.execSQL("CREATE TABLE IF NOT EXISTS TotalTraffic(iDay INTEGER PRIMARY KEY,"
                            + " rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG)");
                    break;
                // SQLite cannot change a primary key in place, so the table is copied through
                // TotalTraffic_temp to get the (iDay, iType) key. The new iType column defaults to
                // 1, so existing rows become iType 1, the value loadTotalTraffic reads.
                case 11:
                    db.execSQL("ALTER TABLE TotalTraffic ADD COLUMN iType INTEGER DEFAULT 1; ");
                    db.execSQL("CREATE TABLE TotalTraffic_temp (iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  PRIMARY KEY (iDay,iType)); ");
                    db.execSQL("INSERT INTO TotalTraffic_temp SELECT * FROM TotalTraffic;");
                    db.execSQL("DROP TABLE TotalTraffic;");
                    db.execSQL("CREATE TABLE TotalTraffic (iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER, PRIMARY KEY(iDay,iType));");
                    db.execSQL("INSERT INTO TotalTraffic SELECT * FROM TotalTraffic_temp;");
                    db.execSQL("DROP TABLE TotalTraffic_temp;");
                    break;
                case 12:
                    db.execSQL("CREATE TABLE IF NOT EXISTS CdrStatistics(dtTs LONG, iType INTEGER, iDir INTEGER,"
                            + " iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))");
                    break;

                case 13:
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_dl INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ul INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ping INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN networkdetail STRING");
                    break;
                case 14:
                    db.execSQL("ALTER TABLE TxMessages ADD COLUMN iZone INTEGER");
                    db.execSQL("ALTER TABLE TxMessages ADD COLUMN iType INTEGER");
                    break;
                case 15:
                    break;
                case 16:
                    db.execSQL("CREATE TABLE IF NOT EXISTS SchedTasks(id INTEGER PRIMARY KEY, sType STRING,"
                            + " sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING)");
                    break;
                case 17:
                    break;
                case 18:
                    db.execSQL("CREATE TABLE IF NOT EXISTS SignalStrength(date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, "
                            + "PRIMARY KEY ( date, id, dBm_value) )");
                    break;
                case 19:
                    db.execSQL("CREATE TABLE IF NOT EXISTS FT(date INTEGER, starts INTEGER, duration INTEGER, name STRING, uid INTEGER, "
                            + "PRIMARY KEY (date, name) )");
                    break;
                case 20:
                    db.execSQL("ALTER TABLE SchedTasks ADD COLUMN iState INTEGER");
                    break;
                case 21:
                    break;
                case 22:
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN networktype INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN networksubtype INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN networkprovider STRING");
                    break;
                case 23:
                    db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iResponseCode INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iErrorCode INTEGER DEFAULT 0");
                    break;
                case 24:
                    db.execSQL("CREATE TABLE IF NOT EXISTS Battery(ts INTEGER, level INTEGER, status INTEGER, voltage INTEGER, "
                            + "temperature INTEGER, display INTEGER, dozemode INTEGER, powersavemode INTEGER, PRIMARY KEY (ts) )");
                    break;
                case 25:
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN videotitle TEXT");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN videoqual TEXT");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN videores TEXT");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN videolength INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN videoloadtime INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN videothroughput REAL DEFAULT -1");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN videodata INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN videostallcnt INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN videostalltime INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN videofbstalltime INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN videofbloadtime INTEGER DEFAULT -1");
                    // Existing speed tests get config 31, which getSpeedtests passes to
                    // decodeFlags.
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN config INTEGER DEFAULT 31");
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN videofbthroughput INTEGER DEFAULT -1");
                    break;
                case 26:
                    db.execSQL("CREATE TABLE IF NOT EXISTS RATDuration(ts INTEGER, rat INTEGER, display INTEGER, duration INTEGER, "
                            + "PRIMARY KEY (ts,rat,display) )");
                    break;
                case 27:
                    db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iNwTypePre INTEGER DEFAULT 0");
                    break;
                case 28:
                    db.execSQL("DROP TABLE IF EXISTS TraceApps");
                    break;
                case 29:
                    db.execSQL("ALTER TABLE Battery ADD COLUMN batteryoptimization INTEGER DEFAULT 0");
                    break;
                case 30:
                    db.execSQL("ALTER TABLE Speedtest ADD COLUMN throughputcalc INTEGER DEFAULT 0");
                    break;

                case 31:
                    db.execSQL(
                            "CREATE TABLE IF NOT EXISTS AppDataBuckets(uid INTEGER, startTs INTEGER, endTs INTEGER, "
                                    + "rxBytes INTEGER, txBytes INTEGER, roaming INTEGER, state INTEGER, technology INTEGER, "
                                    + "PRIMARY KEY (uid,startTs,roaming,state,technology) )");
                    break;

                case 32:
                    // Buckets stored before this step get synthetic 1, so loadAppDataBuckets
                    // reports them as synthetic.
                    db.execSQL("ALTER TABLE AppDataBuckets ADD COLUMN synthetic INTEGER DEFAULT 1");
                    break;

                case 33:
                    db.execSQL("CREATE TABLE IF NOT EXISTS IADQueryResults("
                            + "speedtest_id INTEGER, "
                            + "device_model STRING, "
                            + "downlink_bitrate INTEGER, "
                            + "uplink_bitrate INTEGER, "
                            + "query_type INTEGER, "
                            + "PRIMARY KEY (speedtest_id) )");
                    break;
                case 34:
                    // The table is only emptied, not dropped, and only if it exists, because
                    // delete on a missing table throws.
                    if (tableExists(db, "FeedbackTickets")) {
                        db.delete("FeedbackTickets", null, null);
                    }
                    break;
                case 35:
                    db.execSQL("CREATE TABLE IF NOT EXISTS RemoteTaskIds(id LONG, maxAgeInSec LONG, lastRunTsMs LONG, PRIMARY KEY (id) )");
                    break;
                case 36:
                    // Existing speed tests receive the user-initiated trigger id, so
                    // getUserSpeedtests still returns them after the upgrade.
                    db.execSQL(
                            "ALTER TABLE Speedtest ADD COLUMN type INTEGER DEFAULT " + TestTrigger.USER_INITIATED.getId());
                    break;
                case 37:
                    break;
                case 38:
                    // clear an existing table before (re)creating it
                    if (tableExists(db, "NetworkServiceStates")) {
                        db.delete("NetworkServiceStates", null, null);
                    }
                    db.execSQL("CREATE TABLE IF NOT EXISTS NetworkServiceStates(ts LONG, state INTEGER, subscriptionId INTEGER, "
                            + "mcc INTEGER, mnc INTEGER, nwtype INTEGER, PRIMARY KEY (ts, subscriptionId) )");
                    break;
                // Any oldVersion without a case here, that is the current version 39, ends the
                // upgrade chain.
                default:
                    return;
            }

            // upgrade sequentially
            onUpgrade(db, oldVersion + 1, newVersion);
        }

    }

}

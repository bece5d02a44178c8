package com.obrazo.sdk.database;

import com.obrazo.sdk.cellinfo.ConnectionMetric;
import com.obrazo.sdk.cellinfo.DataUsageMetric;
import com.obrazo.sdk.cellinfo.FileTransferMetric;
import com.obrazo.sdk.cellinfo.PageLoadMetric;
import com.obrazo.sdk.cellinfo.VideoMetric;
import com.obrazo.sdk.database.dao.GameInfoDao;
import com.obrazo.sdk.database.dao.MetricDao;

/**
 * Hands out the DAOs the metrics store themselves through.
 */
public abstract class DatabaseManager {

    /**
     * Nothing in this tree opens the database, so this is always null and callers skip storing.
     */
    public static DatabaseManager getDatabase() {
        return null;
    }

    /**
     * Each DAO stores one metric type; callers must check getDatabase() for null before reaching
     * any of them.
     */
    public abstract MetricDao<ConnectionMetric> connectionMetricDAO();

    public abstract MetricDao<DataUsageMetric> dataUsageMetricDAO();

    public abstract MetricDao<FileTransferMetric> fileTransferMetricDao();

    public abstract MetricDao<PageLoadMetric> pageLoadMetricDao();

    public abstract MetricDao<VideoMetric> videoMetricDao();

    public abstract GameInfoDao gameInfoDao();
}

package com.obrazo.sdk.database.dao;

import com.obrazo.sdk.cellinfo.GameInfoMetric;

public interface GameInfoDao {

    /**
     * Deletes by game name and server URL together.
     */
    void delete(String gameName, String serverUrl);

    void insert(GameInfoMetric gameInfoMetric);
}

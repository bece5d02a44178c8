package com.obrazo.sdk.database.dao;

/**
 * One DAO per metric type; insert is its only operation.
 */
public interface MetricDao<T> {

    void insert(T metric);
}

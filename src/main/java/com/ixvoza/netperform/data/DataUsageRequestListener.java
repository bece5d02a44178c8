package com.ixvoza.netperform.data;

/**
 * Callback interface for executing code after the requested data was acquired.
 */
public interface DataUsageRequestListener {
    /**
     * Callback method.
     * @param usage the found usage in bytes.
     */
    void onRequestFinished(DataUsage usage);
}

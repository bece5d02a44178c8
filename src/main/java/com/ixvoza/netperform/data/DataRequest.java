package com.ixvoza.netperform.data;

/**
 * Handle of a running data request.
 */
public interface DataRequest {
    /**
     * Cancels the request.
     * @return <b>true</b> if the request was cancelled.
     */
    boolean cancelRequest();
}

package com.tm.monitoring;

import com.tm.async.AsyncRequest;

import java.util.TreeMap;

class QosReporter$1 implements AsyncRequest.ResultObserver<TreeMap<Long, QOSBreakdown>> {
    QOSRequestListener listener;

    @Override
    public void onSuccess(TreeMap<Long, QOSBreakdown> result) {
        listener.onRequestFinished(result);
    }

    @Override
    public void onError(Throwable error) {
        // Errors are reported as an empty result, so the listener is always called exactly once.
        listener.onRequestFinished(new TreeMap<>());
    }
}

package io.bravovia.network

import io.bravovia.BravoviaLog
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

val loggingInterceptor: Interceptor =
    HttpLoggingInterceptor(HttpLoggingInterceptor.Logger(BravoviaLog::v))
        .apply {
            // BODY level logs full request and response bodies, including headers, through
            // BravoviaLog.
            level = HttpLoggingInterceptor.Level.BODY
        }

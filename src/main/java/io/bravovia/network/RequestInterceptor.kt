package io.bravovia.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Every request of the layer passes here before it is logged. The layer's requests need nothing
 * added, so they go on unchanged.
 */
internal object RequestInterceptor : Interceptor {
    /**
     * Passed on unchanged; an added header needs request().newBuilder() before proceed.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}

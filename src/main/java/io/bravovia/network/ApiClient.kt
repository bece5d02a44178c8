/*
 * Holds one lazily built Retrofit instance, with Moshi conversion and an OkHttp client that
 * carries the request and logging interceptors, and creates service interfaces from it.
 */
package io.bravovia.network

import io.bravovia.extensions.MOSHI
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import kotlin.reflect.KClass

object ApiClient {

    /**
     * The back end's base URL; set it before the first request, which builds the client.
     */
    @Volatile
    var baseUrl: String = "https://api.bravovia.io/"

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            addInterceptor(RequestInterceptor)
            addInterceptor(loggingInterceptor)
        }.build()
    }

    /**
     * baseUrl is read only when this lazy value first runs, so later changes do not affect the
     * built Retrofit.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder().apply {
            addConverterFactory(MoshiConverterFactory.create(MOSHI))
            baseUrl(baseUrl)
            client(okHttpClient)
        }.build()
    }

    fun <T : Any> create(clazz: KClass<T>): T {
        return retrofit.create(clazz.java)
    }
}

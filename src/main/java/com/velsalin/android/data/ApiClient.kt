/*
 * Builds one shared Retrofit service on an OkHttp client with fixed timeouts. No converter factory
 * is added, so calls return raw bodies that callers decode themselves.
 */
package com.velsalin.android.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

object ApiClient {
    private val interceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE
    }

    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(interceptor)
        .build()

    val service: ApiService = Retrofit.Builder()
        .baseUrl("https://api.portfolio-service.example/")
        .client(okHttp)
        .build()
        .create(ApiService::class.java)
}

/*
 * Declares three raw GET calls whose target comes entirely from the @Url argument. Each returns
 * the unparsed Response, so the caller checks the status and decodes the body.
 */
package com.velsalin.android.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    @GET
    suspend fun get(
        @Url url: String,
        @Query("symbol") symbol: String? = null
    ): Response<ResponseBody>

    @GET
    suspend fun getWithQuery(
        @Url url: String,
        @Query("symbol") symbol: String? = null,
        @Query("q") query: String? = null,
        @Query("category") category: String? = null,
        @Query("limit") limit: Int? = null
    ): Response<ResponseBody>

    /**
     * This is the only call with a fixed User-Agent header, and it takes no query parameters.
     */
    @GET
    @Headers("User-Agent: PortflioPulse Android/1.0 (https://api.portfolio-service.example)")
    suspend fun getSec(
        @Url url: String
    ): Response<ResponseBody>
}

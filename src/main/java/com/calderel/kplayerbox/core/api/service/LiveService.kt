/*
 * Retrofit endpoint that fetches the paged live-stream list from stream/live inside an ApiResponse
 * envelope.
 */
package com.calderel.kplayerbox.core.api.service

import com.calderel.kplayerbox.core.api.model.ApiResponse
import retrofit2.Call
import retrofit2.http.GET

interface LiveService {
    @GET("stream/live")
    fun list(): Call<ApiResponse<LiveList>>
}

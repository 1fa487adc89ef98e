/*
 * Retrofit endpoint that fetches the paged movie list from stream/vod/movie inside an ApiResponse
 * envelope.
 */
package com.calderel.kplayerbox.core.api.service

import com.calderel.kplayerbox.core.api.model.ApiResponse
import retrofit2.Call
import retrofit2.http.GET

interface MovieService {
    @GET("stream/vod/movie")
    fun list(): Call<ApiResponse<MovieList>>
}

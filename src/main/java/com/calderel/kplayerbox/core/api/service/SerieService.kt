/*
 * Retrofit endpoints for a single series by id and for two paged series lists, all under
 * stream/vod/serie.
 */
package com.calderel.kplayerbox.core.api.service

import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.model.SerieDetail
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface SerieService {
    /**
     * idSerie fills the path segment, so 12 requests stream/vod/serie/12.
     */
    @GET("stream/vod/serie/{idSerie}")
    fun detail(@Path("idSerie") idSerie: Int): Call<ApiResponse<SerieDetail>>

    @GET("stream/vod/serie")
    fun list(): Call<ApiResponse<SerieList>>

    /**
     * This returns the same SerieList shape as list; the server decides how the full path's
     * contents differ.
     */
    @GET("stream/vod/serie/full")
    fun listFull(): Call<ApiResponse<SerieList>>
}

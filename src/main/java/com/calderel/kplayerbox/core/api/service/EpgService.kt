/*
 * Retrofit endpoint that fetches the EPG listing from the relative path epg, wrapped in the shared
 * ApiResponse envelope.
 */
package com.calderel.kplayerbox.core.api.service

import com.calderel.kplayerbox.core.api.model.ApiResponse
import retrofit2.Call
import retrofit2.http.GET

interface EpgService {
    @GET("epg")
    fun list(): Call<ApiResponse<EpgList>>
}

/*
 * Declares one Retrofit GET that fetches the latest app version details wrapped in an ApiResponse.
 */
package com.calderel.kplayerbox.core.api.service

import com.calderel.kplayerbox.core.api.model.ApiResponse
import retrofit2.Call
import retrofit2.http.GET

interface UpdateService {
    @GET("app/box/update")
    fun lastVersion(): Call<ApiResponse<UpdateResult>>
}

/*
 * Retrofit interface whose two GET calls return account details and preferences, each wrapped in
 * ApiResponse.
 */
package com.calderel.kplayerbox.core.api.service

import com.calderel.kplayerbox.core.api.model.ApiResponse
import retrofit2.Call
import retrofit2.http.GET

interface AccountService {
    @GET("account")
    fun info(): Call<ApiResponse<AccountInfo>>

    @GET("preference")
    fun preference(): Call<ApiResponse<AccountPreferenceResult>>
}

/*
 * Retrofit endpoints for signing in and for asking for a password recovery, each posting its model
 * as the JSON request body. Both calls add a No-Authentication: true request header, so any
 * client-side handling keyed on that header applies to both.
 */
package com.calderel.kplayerbox.core.api.service

import com.calderel.kplayerbox.activities.pub.login.model.UserLogin
import com.calderel.kplayerbox.activities.pub.login.model.UserLoginResult
import com.calderel.kplayerbox.activities.pub.recover_password.model.UserRecoveryPassword
import com.calderel.kplayerbox.core.api.model.ApiResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface LoginService {

    /**
     * A successful call yields a UserLoginResult inside the ApiResponse envelope.
     */
    @POST("auth")
    @Headers("No-Authentication: true")
    fun login(@Body userLogin: UserLogin): Call<ApiResponse<UserLoginResult>>

    /**
     * The payload is typed Any, so callers can only rely on the ApiResponse envelope here.
     */
    @POST("password_recovery")
    @Headers("No-Authentication: true")
    fun recoveryPassword(@Body userRecoveryPassword: UserRecoveryPassword): Call<ApiResponse<Any>>
}

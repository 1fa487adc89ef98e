/*
 * Retrofit endpoints that create, list, update and delete profiles, and that list the images a
 * profile can use.
 */
package com.calderel.kplayerbox.core.api.service

import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.model.Profile
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ProfileService {
    /**
     * PUT and POST share the profile path, so only the HTTP method decides whether the body is
     * created or updated.
     */
    @PUT("profile")
    fun add(@Body profile: Profile): Call<ApiResponse<Profile>>

    @GET("profile")
    fun list(): Call<ApiResponse<ProfileList>>

    @GET("profile/image")
    fun listImage(): Call<ApiResponse<ProfileAlbumList>>

    /**
     * idProfile fills the path segment, so 7 sends DELETE profile/7; the response payload is typed
     * Any.
     */
    @DELETE("profile/{idProfile}")
    fun remove(@Path("idProfile") idProfile: Int): Call<ApiResponse<Any>>

    @POST("profile")
    fun update(@Body profile: Profile): Call<ApiResponse<Profile>>
}

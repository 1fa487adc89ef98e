/*
 * Declares Retrofit endpoints for listing, adding and removing stream favorites, across all
 * profiles or for one profile and content type. Each method returns an unexecuted Call whose body
 * is wrapped in ApiResponse.
 */
package com.calderel.kplayerbox.core.api.service

import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.model.StreamFavorite
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface StreamFavoriteService {
    @GET("stream/favorite")
    fun list(): Call<ApiResponse<StreamFavoriteList>>

    @GET("stream/favorite/{idProfile}")
    fun list(@Path("idProfile") idProfile: Int): Call<ApiResponse<StreamFavoriteList>>

    /**
     * Retrofit leaves out a null query parameter, so a null idLive sends only the profile path
     * segment; listMovie and listSerie work the same way.
     */
    @GET("stream/favorite/live/{idProfile}")
    fun listLive(@Path("idProfile") idProfile: Int, @Query("id") idLive: Int?): Call<ApiResponse<StreamFavoriteList>>

    @GET("stream/favorite/movie/{idProfile}")
    fun listMovie(@Path("idProfile") idProfile: Int, @Query("id") idMovie: Int?): Call<ApiResponse<StreamFavoriteList>>

    @GET("stream/favorite/serie/{idProfile}")
    fun listSerie(@Path("idProfile") idProfile: Int, @Query("id") idSerie: Int?): Call<ApiResponse<StreamFavoriteList>>

    @PUT("stream/favorite")
    fun add(@Body streamFavorite: StreamFavorite): Call<ApiResponse<StreamFavorite>>

    /**
     * Retrofit's DELETE annotation rejects a request body, so the generic HTTP annotation with
     * hasBody lets the favorite be sent through the converter.
     */
    @HTTP(method = "DELETE", path = "stream/favorite", hasBody = true)
    fun remove(@Body streamFavorite: StreamFavorite): Call<ApiResponse<StreamFavorite>>
}

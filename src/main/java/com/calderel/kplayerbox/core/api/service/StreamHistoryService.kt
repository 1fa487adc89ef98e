/*
 * Declares Retrofit endpoints for a profile's stream history: listing all of it or one content
 * type, and creating or updating entries.
 */
package com.calderel.kplayerbox.core.api.service

import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.model.StreamHistory
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface StreamHistoryService {
    @GET("stream/history")
    fun list(): Call<ApiResponse<StreamHistoryList>>

    @GET("stream/history/{idProfile}")
    fun list(@Path("idProfile") idProfile: Int): Call<ApiResponse<StreamHistoryList>>

    /**
     * A null idLive leaves out the id query parameter; listMovie and listSerie treat their ids the
     * same way.
     */
    @GET("stream/history/live/{idProfile}")
    fun listLive(@Path("idProfile") idProfile: Int, @Query("id") idLive: Int?): Call<ApiResponse<StreamHistoryList>>

    @GET("stream/history/movie/{idProfile}")
    fun listMovie(@Path("idProfile") idProfile: Int, @Query("id") idMovie: Int?): Call<ApiResponse<StreamHistoryList>>

    @GET("stream/history/serie/{idProfile}")
    fun listSerie(@Path("idProfile") idProfile: Int, @Query("id") idSerie: Int?): Call<ApiResponse<StreamHistoryList>>

    /**
     * Creation uses PUT while the update below uses POST on the same path, so only the HTTP verb
     * tells the server which action to take.
     */
    @PUT("stream/history")
    fun add(@Body streamHistory: StreamHistory): Call<ApiResponse<StreamHistory>>

    @POST("stream/history")
    fun update(@Body streamHistory: StreamHistory): Call<ApiResponse<StreamHistory>>
}

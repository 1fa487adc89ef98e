/*
 * Retrofit interface with four GET calls that take no parameters and list movie, series, live or
 * full categories, and each returns the same paged CategoryList envelope.
 */
package com.calderel.kplayerbox.core.api.service

import com.calderel.kplayerbox.core.api.model.ApiResponse
import retrofit2.Call
import retrofit2.http.GET

interface CategoryService {
    @GET("category/movie")
    fun listMovie(): Call<ApiResponse<CategoryList>>

    @GET("category/serie")
    fun listSerie(): Call<ApiResponse<CategoryList>>

    @GET("category/live")
    fun listLive(): Call<ApiResponse<CategoryList>>

    @GET("category/full")
    fun listFull(): Call<ApiResponse<CategoryList>>
}

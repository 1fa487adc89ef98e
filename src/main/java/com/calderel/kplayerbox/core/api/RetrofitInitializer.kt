/*
 * Lazily builds one Retrofit client per RetrofitInitializer and hands out API service proxies from
 * it. The base URL is read from string resources through mainContext. Requests go through OkHttp
 * with CacheInterceptor and then AuthInterceptor, and JSON is converted with the shared Jackson
 * mapper. Each service method asks the retrofit getter for the client, which builds it on first
 * use and reuses it afterwards.
 */
package com.calderel.kplayerbox.core.api

import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.mainContext
import com.calderel.kplayerbox.core.api.service.AccountService
import com.calderel.kplayerbox.core.api.service.AuthInterceptor
import com.calderel.kplayerbox.core.api.service.CacheInterceptor
import com.calderel.kplayerbox.core.api.service.CategoryService
import com.calderel.kplayerbox.core.api.service.EpgService
import com.calderel.kplayerbox.core.api.service.LiveService
import com.calderel.kplayerbox.core.api.service.LoginService
import com.calderel.kplayerbox.core.api.service.MovieService
import com.calderel.kplayerbox.core.api.service.ProfileService
import com.calderel.kplayerbox.core.api.service.SerieService
import com.calderel.kplayerbox.core.api.service.StreamFavoriteService
import com.calderel.kplayerbox.core.api.service.StreamHistoryService
import com.calderel.kplayerbox.core.api.service.UpdateService
import com.calderel.kplayerbox.core.util.JsonObjectMapper

import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

class RetrofitInitializer {

    private var instance: Retrofit? = null
    /**
     * Retrofit requires a base URL ending in '/'; relative service paths are resolved under
     * "client/".
     */
    private val BASE_URL = mainContext.getString(R.string.api_base_url) + "client/"
    /**
     * 30 × 1024 × 1024 = 31,457,280 bytes.
     */
    private val CACHE_SIZE = 30L * 1024 * 1024

    val retrofit: Retrofit?
        get() {
            // The client is built on the first read and then reused, because instance is kept in
            // the object.
            if (instance == null) {

                //define cache folder 
                val CACHE_DIR = mainContext.cacheDir

                //define cache with its size in bytes 
                val cache = Cache(CACHE_DIR, CACHE_SIZE)

                //define interceptors 
                val client = OkHttpClient.Builder()
                        .addInterceptor(CacheInterceptor())
                        .addInterceptor(AuthInterceptor())
                        .readTimeout(45, TimeUnit.SECONDS)
                        .writeTimeout(45, TimeUnit.SECONDS)
                        .build()

                // Every service from this object shares this client, base URL and converter.
                instance = Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .client(client)
                        .addConverterFactory(JacksonConverterFactory.create(JsonObjectMapper.mapper))
                        .build()
            }
            return instance
        }

    /**
     * instance is assigned before the getter returns, so !! does not fail here; each call creates
     * a new proxy for the interface.
     */
    fun loginService(): LoginService = retrofit!!.create(LoginService::class.java)

    fun accountService(): AccountService = retrofit!!.create(AccountService::class.java)

    fun liveService(): LiveService = retrofit!!.create(LiveService::class.java)

    fun movieService(): MovieService = retrofit!!.create(MovieService::class.java)

    fun serieService(): SerieService = retrofit!!.create(SerieService::class.java)

    fun epgService(): EpgService = retrofit!!.create(EpgService::class.java)

    fun categoryService(): CategoryService = retrofit!!.create(CategoryService::class.java)

    fun updateService(): UpdateService = retrofit!!.create(UpdateService::class.java)

    fun profileService(): ProfileService = retrofit!!.create(ProfileService::class.java)

    fun streamHistoryService(): StreamHistoryService = retrofit!!.create(StreamHistoryService::class.java)

    fun streamFavoriteService(): StreamFavoriteService = retrofit!!.create(StreamFavoriteService::class.java)
}

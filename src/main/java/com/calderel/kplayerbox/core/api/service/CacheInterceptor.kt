package com.calderel.kplayerbox.core.api.service

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Lets GET answers be kept for a short while by an HTTP cache; other requests pass unchanged.
 */
class CacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (request.method() != "GET") return response
        return response.newBuilder()
                .header("Cache-Control", "public, max-age=60")
                .build()
    }
}

/*
 * OkHttp interceptor that adds the TOKEN preference as a bearer Authorization header to each
 * outgoing request, unless that request has a No-Authentication header.
 */
package com.calderel.kplayerbox.core.api.service

import com.calderel.kplayerbox.prefs
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // Any value of this header, even an empty one, skips the token, and the header itself
        // stays on the request.
        if (request.header("No-Authentication") == null) {
            val token = prefs.getPrefString("TOKEN")
            // A missing or empty token sends the request unchanged.
            if(!token.isNullOrEmpty()){
                request = request
                    .newBuilder()
                    .addHeader("Authorization", "Bearer $token")
                    .build()

            }

        }
        return chain.proceed(request)
    }
}

/*
 * Checks the Authorization header that AuthInterceptor puts on outgoing requests. The OkHttp
 * client's second interceptor records each request as AuthInterceptor passed it on and answers 200
 * with an empty body without calling proceed, so no request reaches the network. The three sends
 * depend on order: first with no token stored, then after TOKEN is set, then with the
 * No-Authentication header while the token is still stored.
 */
package com.calderel.kplayerbox.core

import com.calderel.kplayerbox.core.api.service.AuthInterceptor
import com.calderel.kplayerbox.prefs
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthInterceptorTest {

    private val sent = ArrayList<Request>()

    private val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor())
            .addInterceptor { chain ->
                sent.add(chain.request())
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(200).message("OK").body(ResponseBody.create(null, "")).build()
            }
            .build()

    private fun send(vararg headers: String) {
        val builder = Request.Builder().url("http://127.0.0.1/api/v1/client/account")
        headers.forEach { builder.addHeader(it, "true") }
        // Closing the response frees it; the test reads only the recorded request, never the body.
        client.newCall(builder.build()).execute().close()
    }

    @Test
    fun bearerTokenIsSentUnlessTheRequestSkipsAuthentication() {
        send()
        assertNull(sent.last().header("Authorization"))

        prefs.setPref("TOKEN", "abc123")
        send()
        assertEquals("Bearer abc123", sent.last().header("Authorization"))

        send("No-Authentication")
        assertNull(sent.last().header("Authorization"))
        // The No-Authentication marker is passed on unchanged; only the bearer header is left off.
        assertEquals("true", sent.last().header("No-Authentication"))
    }
}

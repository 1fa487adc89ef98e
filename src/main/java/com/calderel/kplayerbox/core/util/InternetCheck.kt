package com.calderel.kplayerbox.core.util

import android.os.Handler
import android.os.Looper
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.mainContext
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

/**
 * Starts on construction: tries to reach the API host in the background and hands the result to
 * the consumer on the main thread.
 */
class InternetCheck(private val consumer: Consumer) {

    fun interface Consumer {
        fun accept(internet: Boolean)
    }

    init {
        val handler = Handler(Looper.getMainLooper())
        Thread {
            val internet = try {
                val url = URL(mainContext.getString(R.string.api_base_url))
                Socket().use { it.connect(InetSocketAddress(url.host, if (url.port > 0) url.port else url.defaultPort), 1500) }
                true
            } catch (e: Exception) {
                false
            }
            handler.post { consumer.accept(internet) }
        }.start()
    }
}

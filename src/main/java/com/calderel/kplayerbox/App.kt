/*
 * Application class that, at startup, fills companion fields with a preferences helper, the
 * application context and an empty list of loaded library names, which top-level lazy accessors
 * expose, then permits all StrictMode thread operations and logs the device ABI.
 */
package com.calderel.kplayerbox

import android.content.Context
import android.os.Build
import android.os.StrictMode
import android.util.Log

import androidx.multidex.MultiDexApplication

import com.calderel.kplayerbox.core.helper.PrefsHelper

class App: MultiDexApplication() {

    private val TAG = "App"

    val DIRECTORY_LIBS = "libs"

    companion object {

        var prefs: PrefsHelper? = null
        var mainContext: Context? = null
        var loadedLibs: ArrayList<String>? = null

        /**
         * Returns the preferred ABI: the first SUPPORTED_ABIS entry on API 21 and later, otherwise
         * CPU_ABI.
         */
        fun getSystemABI(): String {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Build.SUPPORTED_ABIS[0]
            } else {
                Build.CPU_ABI
            }
        }

    }

    override fun onCreate() {
        super.onCreate()

        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        prefs = PrefsHelper(applicationContext)

        mainContext = applicationContext

        loadedLibs = ArrayList<String>()

        Log.d(TAG, "ABI => ${getSystemABI()}")
    }

}

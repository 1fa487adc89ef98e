/*
 * Lazy shortcuts to App's companion fields; reading one before App.onCreate fails the !! check.
 */
package com.calderel.kplayerbox

import android.content.Context

import com.calderel.kplayerbox.core.helper.PrefsHelper

val loadedLibs: ArrayList<String> by lazy {
    App.loadedLibs!!
}

val prefs: PrefsHelper by lazy {
    App.prefs!!
}

val mainContext: Context by lazy {
    App.mainContext!!
}

package com.calderel.kplayerbox

import com.calderel.kplayerbox.core.helper.PrefsHelper

fun getPrefs(): PrefsHelper = prefs

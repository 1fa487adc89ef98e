/*
 * Fetches cached EPG data by channel title; a null channel throws NullPointerException.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.model.Live

fun actualAndNextEpg(actualLive: Live?) =
    CacheManager.getEpgActualAndNext(actualLive!!.title)

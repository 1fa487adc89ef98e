/*
 * Defines a shared constant holding the EPG JSON file name.
 */
package com.calderel.kplayerbox.core.cache

interface CacheUtils {
    companion object {
        const val EPG = "epg.json"
    }
}

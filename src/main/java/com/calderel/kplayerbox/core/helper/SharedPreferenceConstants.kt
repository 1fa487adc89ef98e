/*
 * Defines preference key strings as compile-time constants, each equal to its constant's name.
 * They can be passed as the name argument of PrefsHelper's setPref and getPref methods.
 */
package com.calderel.kplayerbox.core.helper

object SharedPreferenceConstants {
    /**
     * The string value, not the constant's name, is the stored key. Changing it leaves values
     * saved under the old text unreadable, and two constants with the same text would share one
     * entry.
     */
    const val NAME = "NAME"
    const val URL = "URL"
    const val LOGO = "LOGO"
    const val TOKEN = "TOKEN"
    const val TOKEN_EXPIRATION = "TOKEN_EXPIRATION"
    const val FORMATS = "FORMATS"
    const val STREAM_LIST_AUTO_UPDATE_STATUS = "STREAM_LIST_AUTO_UPDATE_STATUS"
    const val STREAM_BASE_URL = "STREAM_BASE_URL"
    const val LAST_LIVE_WATCHED = "LAST_LIVE_WATCHED"
    const val CACHE_UPDATE_TIME = "CACHE_UPDATE_TIME"
    const val RESELLER_NAME = "RESELLER_NAME"
    const val RESELLER_EMAIL = "RESELLER_EMAIL"
    const val RESELLER_TELEPHONE = "RESELLER_TELEPHONE"
    const val PARENTAL_CONTROL_STATUS = "PARENTAL_CONTROL_STATUS"
    const val PARENTAL_CONTROL_PASSWORD = "PARENTAL_CONTROL_PASSWORD"
    const val PARENTAL_CONTROL_AGE = "PARENTAL_CONTROL_AGE"
    const val APP_VERSION = "APP_VERSION"
    const val CLIENT_TOKEN = "CLIENT_TOKEN"
    const val CLIENT_STATUS = "CLIENT_STATUS"
    const val PLAYER_PREFERRED_LIVE = "PLAYER_PREFERRED_LIVE"
    const val PLAYER_PREFERRED_VOD_MOVIE = "PLAYER_PREFERRED_VOD_MOVIE"
    const val PLAYER_PREFERRED_VOD_SERIE = "PLAYER_PREFERRED_VOD_SERIE"
    const val PLAYER_VLC_VERSION = "PLAYER_VLC_VERSION"
    const val PLAYER_EXO_VERSION = "PLAYER_EXO_VERSION"
    const val APP_AUTO_UPDATE_STATUS = "APP_AUTO_UPDATE_STATUS"
    const val EPG_AUTO_UPDATE_STATUS = "EPG_AUTO_UPDATE_STATUS"
    const val PROFILE_ACTIVE = "PROFILE_ACTIVE"
    const val PROFILE_LAST_ZAP = "PROFILE_LAST_ZAP"
    /**
     * SharedPreferences keeps one type per key, so reading a key with a getter of a different type
     * throws ClassCastException.
     */
    const val P2P_CONFIG_STATUS = "P2P_CONFIG_STATUS"
}

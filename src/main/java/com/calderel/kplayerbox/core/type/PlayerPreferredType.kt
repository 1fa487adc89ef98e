package com.calderel.kplayerbox.core.type

/**
 * The values are the ones stored in the PLAYER_PREFERRED_* prefs and offered by the settings lists.
 */
enum class PlayerPreferredType(val value: String) {
    ANDROIDPLAYER("ANDROIDPLAYER"),
    EXOPLAYER("EXOPLAYER"),
    VLCPLAYER("VLCPLAYER");

    companion object {
        fun getByValue(value: String): PlayerPreferredType? = values().firstOrNull { it.value == value }
    }
}

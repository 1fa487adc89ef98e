/*
 * Playback states the players report; the live player reacts to BUFFERING, READY, STARTED and
 * ENDED.
 */
package com.calderel.kplayerbox.core.type

enum class PlayerStateType {
    IDLE,
    BUFFERING,
    READY,
    STARTED,
    ENDED
}

/*
 * Defines the contract for a video player wrapper. initialize binds it to a view, and play starts
 * a URL at an optional position with HLS as the default stream type. Clicks, errors, state changes
 * and controller visibility are reported through callbacks given to the setters. Playback can be
 * paused, resumed or moved forward and back, and destroy ends it.
 */
package com.calderel.kplayerbox.activities.priv.player

import android.view.View

import com.calderel.kplayerbox.activities.priv.player.model.PlayerViewException
import com.calderel.kplayerbox.core.type.PlayerStateType
import com.calderel.kplayerbox.core.type.StreamType

interface CustomPlayer {

    companion object {
        // EXPOSE CONSTANTS VALUES
        const val PLAYER_REWIND_DURATION = 10000
        /**
         * These are the default intervals for backward and forward when no value is passed;
         * forward jumps three times as far as rewind.
         */
        const val PLAYER_FORWARD_DURATION = 30000
    }

    fun initialize(playerView: View): Unit
    fun play(url: String, position: Long = 0L, streamType: StreamType = StreamType.HLS): Unit
    fun setOnPlayerClick(onPlayerClick: () -> Unit): Unit
    fun setOnPlayerError(onPlayerError: (PlayerViewException) -> Unit): Unit
    fun setOnPlayerStateChanged(onPlayerStateChanged: (PlayerStateType) -> Unit): Unit
    fun setOnControllerVisibilityChange(onControllerVisibilityChange: (visible: Boolean) -> Unit): Unit
    fun setControllerView(controller: View): Unit
    fun destroy(): Unit

    fun isPlaying(): Boolean
    fun isControllerShowing(): Boolean

    fun getCurrentPosition(): Long
    fun getDuration(): Long

    // CUSTOM TIME INTERVALS
    fun forward(duration: Int = PLAYER_FORWARD_DURATION): Unit
    fun backward(duration: Int = PLAYER_REWIND_DURATION): Unit
    fun pause(): Unit
    fun resume(): Unit

    // CUSTOM CONTROLLER
    fun showController(indefinitely: Boolean = false): Unit
    fun hideController(): Unit
}

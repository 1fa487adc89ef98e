/*
 * Receives transfer statistics and buffered-percentage updates during movie playback.
 */
package com.calderel.kplayerbox.activities.priv.player.vod.movie

interface VodMoviePlayerListener {
    fun onLiveTransferEnd(transferedBytes: Long, duration: Long, speed: Long)
    fun onLiveBufferChange(progress: Int)
}

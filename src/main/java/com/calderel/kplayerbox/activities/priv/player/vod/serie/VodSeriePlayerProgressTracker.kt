package com.calderel.kplayerbox.activities.priv.player.vod.serie

import android.os.Handler

import com.google.android.exoplayer2.Player

class VodSeriePlayerProgressTracker(
    player: Player,
    onVodSeriePlayerListener: VodSeriePlayerListener
) :
    Runnable {
    private val mPlayer = player
    private val mOnVodSeriePlayerListener = onVodSeriePlayerListener
    /**
     * Handler() binds to the looper of the constructing thread, so run is called on that thread.
     */
    private val handler = Handler()

    init {
        // Polling starts as soon as the tracker is built, and run reposts itself every 200 ms
        // until stop is called.
        handler.post(this)
    }

    // Reports the buffered percentage every 200 ms
    override fun run() {

        val bufferPercent = mPlayer.bufferedPercentage

        mOnVodSeriePlayerListener.onLiveBufferChange(bufferPercent)
        handler.postDelayed(this, 200)
    }

    fun stop() {
        handler.removeCallbacks(this)
    }


}

package com.calderel.kplayerbox.activities.priv.player.live

import android.os.Handler

import com.google.android.exoplayer2.Player

class LivePlayerProgressTracker(private val mPlayer: Player, private val mOnLivePlayerLivesListener: LivePlayerListener) : Runnable {
    private val handler: Handler = Handler()
    init {
        handler.post(this)
    }

    /**
     * Re-posts itself every 200 ms on the handler's looper until stop is called.
     */
    override fun run() {
            handler.postDelayed(this, 200)
    }

    fun stop() {
        handler.removeCallbacks(this)
    }
}

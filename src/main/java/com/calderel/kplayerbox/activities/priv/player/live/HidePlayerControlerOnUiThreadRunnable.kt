/*
 * Hands the controller-hiding work to the activity's UI thread, so callers can be on any thread.
 */
package com.calderel.kplayerbox.activities.priv.player.live

internal class HidePlayerControlerOnUiThreadRunnable(private val activity: LivePlayerActivity) : Runnable {

    override fun run() {
        activity.runOnUiThread(HidePlayerControlerRunnable(activity))
    }
}

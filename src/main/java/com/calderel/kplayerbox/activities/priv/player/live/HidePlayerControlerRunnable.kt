/*
 * Hides the live player's controls by calling the activity's hidePlayerControler.
 */
package com.calderel.kplayerbox.activities.priv.player.live

internal class HidePlayerControlerRunnable(private val activity: LivePlayerActivity) : Runnable {

    override fun run() {
        activity.hidePlayerControler()
    }
}

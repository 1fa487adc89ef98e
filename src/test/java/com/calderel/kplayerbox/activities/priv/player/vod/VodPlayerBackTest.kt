/*
 * Checks the Back key on the series player. While the controller is showing, Back hides it and
 * keeps the activity; a second Back, with the controller hidden, finishes the activity.
 */
package com.calderel.kplayerbox.activities.priv.player.vod

import android.view.KeyEvent
import android.view.View
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.player.vod.serie.VodSeriePlayerActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodPlayerBackTest {

    @Test
    fun backFirstHidesAShowingControllerThenLeaves() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val episode = CacheManager.getSerie(201).episodes!![1]
        val activity = Robolectric.buildActivity(VodSeriePlayerActivity::class.java,
            playerIntent(VodSeriePlayerActivity::class.java, "episode", episode)).setup().get()
        val row = activity.findViewById<View>(R.id.vod_serie_player_next_previous)
        TestSupport.waitUntil { activity.findViewById<View>(R.id.vod_serie_player_loading).visibility == View.GONE }
        // The controller hides itself after loading, so the OK press below starts from a hidden
        // controller.
        TestSupport.waitUntil { row.visibility == View.GONE }

        // OK pauses and keeps the controller (with the title and the previous / next row) up
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, row.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vod_serie_player_lbl_title).visibility)

        // First Back: the previous / next row goes, but the activity must not finish.
        TestSupport.press(activity, KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, row.visibility)
        assertFalse(activity.isFinishing)
        // Second Back, with nothing left to hide, leaves the screen.
        TestSupport.press(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }
}

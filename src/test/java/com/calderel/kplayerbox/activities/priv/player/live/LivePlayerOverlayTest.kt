/*
 * Checks the live player's P2P statistics readout, the control overlay's auto-hide timer and the
 * two-step back key. The statistics listener is fed from a background thread, and the main looper
 * is then idled so its screen updates apply. HTTP 200 + 100 and P2P 100 make 400 bytes in total,
 * of which 100 is P2P, so the readout shows 25%. Three peers show as [3].
 */
package com.calderel.kplayerbox.activities.priv.player.live

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LivePlayerOverlayTest {

    @Test
    fun p2pFiguresAutoHideAndBackHidesTheOverlayBeforeLeaving() {
        LiveTv.signIn()
        val a = LiveTv.open().get()
        val overlay = a.findViewById<View>(R.id.live_player_controler)
        // What the engine hands its statistics to, as the screen registers it.
        val listener = LivePlayerP2pStatisticsListener(a)
        // Fed from another thread as the engine would feed it. join then idle lets the updates
        // queued for the main thread run.
        thread {
            listener.onHttpDownloaded(200)
            listener.onHttpDownloaded(100)
            listener.onP2pDownloaded(100)
            listener.onPeers(listOf("a", "b", "c"))
        }.join()
        LiveTv.idle()
        assertTrue(a.findViewById<TextView>(R.id.exo_live_control_lbl_p2p_ratio).text.startsWith("P2P 25%"))
        assertEquals("[3]", a.findViewById<TextView>(R.id.exo_live_control_lbl_p2p_peers_size).text.toString())

        TestSupport.press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, overlay.visibility)
        // A key press 9 s after the overlay opens restarts its timer. 9 s later it is still shown,
        // and 1.1 s after that (10.1 s since the press) it is gone, so the timeout lies between 9
        // and 10.1 s.
        TestSupport.idleFor(9000)
        TestSupport.press(a, KeyEvent.KEYCODE_DPAD_DOWN)
        TestSupport.idleFor(9000)
        assertEquals(View.VISIBLE, overlay.visibility)
        TestSupport.idleFor(1100)
        assertEquals(View.GONE, overlay.visibility)

        TestSupport.press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        // With the overlay shown, back only hides it. The second back finishes the activity.
        TestSupport.press(a, KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, overlay.visibility)
        assertFalse(a.isFinishing)
        TestSupport.press(a, KeyEvent.KEYCODE_BACK)
        assertTrue(a.isFinishing)
    }
}

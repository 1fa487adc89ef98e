/*
 * Checks that with parental control on, an age limit of 18 and password 1234, choosing the fifth
 * live opens a password dialog. No button is clicked in the dialog: the check runs when its text
 * changes. A wrong password shows a toast and leaves the first channel playing and the last
 * watched stream unchanged. The right one closes the dialog and plays live-noite.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import android.view.KeyEvent
import android.widget.EditText
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LivePlayerParentalTest {

    @Test
    fun lockedChannelPlaysOnlyAfterTheRightPassword() {
        LiveTv.signIn()
        prefs.setPref("PARENTAL_CONTROL_STATUS", true)
        prefs.setPref("PARENTAL_CONTROL_AGE", "18")
        prefs.setPref("PARENTAL_CONTROL_PASSWORD", "1234")
        val a = LiveTv.open().get()
        val first = LiveTv.playing(a)
        TestSupport.press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(5, LiveTv.lives(a).lives[4].id)

        // Row 4 holds live 5, the channel the test expects to be locked at this age.
        LiveTv.row(a, R.id.live_player_list_lives, 4).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val password = dialog.findViewById<EditText>(R.id.edit_dialog_password)
        password.setText("4321")
        LiveTv.idle()
        assertEquals("Senha inválida!", ShadowToast.getTextOfLatestToast())
        // The refused channel neither replaced the player's URL nor was stored as last watched.
        assertEquals(first, LiveTv.playing(a))
        assertEquals("live-noticias", prefs.getPrefString("LAST_LIVE_WATCHED"))

        password.setText("1234")
        LiveTv.idle()
        assertFalse(dialog.isShowing)
        assertEquals(LiveTv.urlOf("live-noite"), LiveTv.playing(a))
    }
}

/*
 * Checks that the profile form's OK button is enabled only when the name has at least two
 * characters. It types on the on-screen keyboard and sends hardware key-up events, including a
 * shifted capital, recording each step's name and button state.
 */
package com.calderel.kplayerbox.activities.priv.profile.account

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileNameRuleTest {

    @Test
    fun okIsEnabledFromTwoCharactersTypedOnEitherKeyboard() {
        val screen = TestSupport.start(ProfileAccountActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ProfileAccountActivity::class.java))
        val ok = screen.findViewById<View>(R.id.profile_insert_btn_ok)
        val steps = mutableListOf("" to ok.isEnabled)
        fun press(keys: String) { type(screen, keys); steps.add(nameOf(screen) to ok.isEnabled) }
        fun key(code: Int, meta: Int = 0) {
            // Only key-up events are sent; the meta state carries shift, which turns k into K.
            screen.onKeyUp(code, KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta))
            steps.add(nameOf(screen) to ok.isEnabled)
        }
        press("a"); press("b"); press("<"); press("<")
        key(KeyEvent.KEYCODE_K, KeyEvent.META_SHIFT_ON)
        key(KeyEvent.KEYCODE_I)
        Thread.sleep(510)
        key(KeyEvent.KEYCODE_I)
        Thread.sleep(510)
        // DEL takes "Ki" back to "K", which disables OK again.
        key(KeyEvent.KEYCODE_DEL)
        assertEquals(listOf("" to false, "a" to false, "ab" to true, "a" to false, "" to false,
            "K" to false, "K" to false, "Ki" to true, "K" to false), steps)
    }
}

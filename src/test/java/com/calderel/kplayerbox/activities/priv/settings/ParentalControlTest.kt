/*
 * Checks the parental-control switch in settings. Switching it on with no password stored keeps it
 * on and shows a dialog naming the default password. That default is stored only after the dialog
 * is confirmed. Switching it off then asks for the stored password in the password dialog; a wrong
 * one shows an error toast and leaves both the checkbox and the stored flag on.
 */
package com.calderel.kplayerbox.activities.priv.settings

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class ParentalControlTest {

    @Test
    fun switchingOnWithoutPasswordGivesTheDefaultAndSwitchingOffAsksThePassword() {
        val screen = SettingsScreen(TestSupport.start(SettingsActivity::class.java))
        val panel = screen.open(R.id.settings_btn_parental_control)
        val status = panel.findPreference<CheckBoxPreference>("PARENTAL_CONTROL_STATUS")!!
        fun stored() = prefs.getPrefBoolean("PARENTAL_CONTROL_STATUS")

        screen.click(panel, "PARENTAL_CONTROL_STATUS")
        assertTrue(status.isChecked && stored())
        val told = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(told.findViewById<TextView>(android.R.id.message)!!.text.endsWith("0000"))
        // The default is not stored yet; only the dialog's positive button stores it.
        assertNull(prefs.getPrefString("PARENTAL_CONTROL_PASSWORD"))
        told.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idleFor(100)
        assertEquals("0000", prefs.getPrefString("PARENTAL_CONTROL_PASSWORD"))

        // Switching off asks the password: a wrong one keeps the control on.
        screen.click(panel, "PARENTAL_CONTROL_STATUS")
        // The click alone does not switch off; it only opens the password dialog.
        assertTrue(status.isChecked && stored())
        screen.type("1111")
        assertEquals("Senha inválida!", ShadowToast.getTextOfLatestToast())
        assertTrue(status.isChecked && stored())
        screen.click(panel, "PARENTAL_CONTROL_STATUS")
        // The right password switches off with no confirm button, and the checkbox and the stored
        // flag change together.
        screen.type("0000")
        assertFalse(status.isChecked || stored())
    }
}

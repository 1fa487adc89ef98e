/*
 * Walks every settings tab from a signed-in dashboard and exercises what each panel does, with
 * SettingsScreen doing the navigation a remote would do. The dashboard is waited on until it has
 * the account info and has refreshed the channel guide, because the account panel is checked
 * against that data. Settings is started twice from the same intent, since re-sync in the first
 * run finishes the activity. In the second run order matters: the password is set before it is
 * changed, and logout comes last because it finishes the screen and clears the tokens.
 */
package com.calderel.kplayerbox.activities.priv.settings

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.dashboard.DashboardActivity
import com.calderel.kplayerbox.activities.pub.load.LoadActivity
import com.calderel.kplayerbox.activities.pub.login.LoginActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.fragments.settings.AccountSettingsFragment
import com.calderel.kplayerbox.fragments.settings.EpgSettingsFragment
import com.calderel.kplayerbox.fragments.settings.ParentalControlSettingsFragment
import com.calderel.kplayerbox.fragments.settings.PlayerConfigSettingsFragment
import com.calderel.kplayerbox.fragments.settings.PlayerPreferredSettingsFragment
import com.calderel.kplayerbox.fragments.settings.StreamListSettingsFragment
import com.calderel.kplayerbox.fragments.settings.VersionSettingsFragment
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
class SettingsTest {

    @Test
    fun eachTabShowsItsPanelAndEachPanelDoesItsJob() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val dashboard = TestSupport.start(DashboardActivity::class.java)
        // The account panel below is expected to show the data the dashboard loaded, so the test
        // waits for it here.
        TestSupport.waitUntil { CacheManager.getAccountInfo() != null && ShadowToast.showedToast("Guia de canais atualizado.") }
        dashboard.findViewById<View>(R.id.btn_dashboard_config).performClick()
        // The intent the dashboard sent is reused for both runs of the settings screen.
        val intent = TestSupport.waitForStarted(SettingsActivity::class.java)

        // The first panel is the library's: re-sync opens the sync screen.
        var screen = SettingsScreen(TestSupport.start(SettingsActivity::class.java, intent))
        // Before any tab gets focus, the shown panel is the library one. Its manual update row
        // starts LoadActivity and finishes settings, so a new screen is started next.
        screen.click(screen.panel(), "STREAM_LIST_UPDATE_MANUAL_BUTTON")
        assertEquals(LoadActivity::class.java.name, TestSupport.nextStarted()!!.component!!.className)
        assertTrue(screen.activity.isFinishing)

        screen = SettingsScreen(TestSupport.start(SettingsActivity::class.java, intent))
        val tabs = listOf(R.id.settings_btn_parental_control to ParentalControlSettingsFragment::class.java,
            R.id.settings_btn_account_info to AccountSettingsFragment::class.java, R.id.settings_btn_epg to EpgSettingsFragment::class.java,
            R.id.settings_btn_player_config to PlayerConfigSettingsFragment::class.java,
            R.id.settings_btn_player_selection to PlayerPreferredSettingsFragment::class.java,
            R.id.settings_btn_version_info to VersionSettingsFragment::class.java, R.id.settings_btn_stream_list to StreamListSettingsFragment::class.java)
        // Focusing each of the seven tabs must swap in exactly its fragment class.
        for ((tab, panel) in tabs) assertEquals(panel, screen.open(tab).javaClass)

        // Parental password: set with none stored, then changed after confirming the old one.
        val parental = screen.open(R.id.settings_btn_parental_control)
        screen.click(parental, "PARENTAL_CONTROL_PASSWORD_EDIT")
        // With no password stored, the dialog asks only for the new one, so a single entry sets
        // it.
        screen.type("1234")
        assertEquals("1234", prefs.getPrefString("PARENTAL_CONTROL_PASSWORD"))
        assertEquals("Senha atualizada!", ShadowToast.getTextOfLatestToast())
        screen.click(parental, "PARENTAL_CONTROL_PASSWORD_EDIT")
        // With a password stored, the first entry confirms the old one (1234) and the second sets
        // the new one (5678).
        screen.type("1234")
        screen.type("5678")
        assertEquals("5678", prefs.getPrefString("PARENTAL_CONTROL_PASSWORD"))

        // The account's data, as the dashboard loaded it.
        val account = screen.open(R.id.settings_btn_account_info)
        fun title(key: String) = account.findPreference<Preference>(key)!!.title.toString()
        assertEquals("Carlos Silva", title("ACCOUNT_USER_NAME_EMAIL"))
        assertEquals("cliente@kplayerbox.example", account.findPreference<Preference>("ACCOUNT_USER_NAME_EMAIL")!!.summary.toString())
        assertEquals("Assinatura #1001", title("CATEGORY_ACCOUNT_CONTRACT"))
        assertEquals("Plano Família", title("ACCOUNT_PLAN_NAME"))

        // The toasts are counted first because the dashboard already showed this same message, so
        // only a higher count proves a new toast.
        val toasts = ShadowToast.shownToastCount()
        screen.click(screen.open(R.id.settings_btn_epg), "EPG_UPDATE_MANUAL_BUTTON")
        TestSupport.waitUntil { ShadowToast.shownToastCount() > toasts }
        assertEquals("Guia de canais atualizado.", ShadowToast.getTextOfLatestToast())

        // The P2P switch and the preferred players, as the players read them.
        screen.click(screen.open(R.id.settings_btn_player_config), "P2P_CONFIG_STATUS")
        // One click leaves the stored flag false, so the switch was on before the click.
        assertFalse(prefs.getPrefBoolean("P2P_CONFIG_STATUS"))
        val players = screen.open(R.id.settings_btn_player_selection)
        for (key in listOf("PLAYER_PREFERRED_LIVE", "PLAYER_PREFERRED_VOD_MOVIE", "PLAYER_PREFERRED_VOD_SERIE")) {
            screen.click(players, key)
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // Item 2 is picked for each of the three keys. It stores VLCPLAYER, and the row's
            // summary becomes "VLC player".
            list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
            TestSupport.idleFor(100)
            assertEquals("VLCPLAYER", prefs.getPrefString(key))
            assertEquals("VLC player", players.findPreference<Preference>(key)!!.summary.toString())
        }

        val version = screen.open(R.id.settings_btn_version_info)
        // The summaries are compared in the order of the keys: the app's version, then
        // ExoPlayer's, then VLC's.
        assertEquals(listOf("2.1", "2.11.4", "3.0.0"), listOf("APP_VERSION", "PLAYER_EXO_VERSION", "PLAYER_VLC_VERSION")
            .map { version.findPreference<Preference>(it)!!.summary.toString() })

        // Logout returns to the login screen, which clears the prefs.
        screen.click(screen.open(R.id.settings_btn_account_info), "ACCOUNT_OPTIONS_BTN_LOGOUT")
        val login = TestSupport.nextStarted()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(screen.activity.isFinishing)
        // The login activity is started from the intent that was sent, and the token checks below
        // depend on that start.
        TestSupport.start(LoginActivity::class.java, login)
        assertNull(prefs.getPrefString("TOKEN"))
        assertNull(prefs.getPrefString("CLIENT_TOKEN"))
    }
}

/** Drives the settings screen as a remote does: focus a tab, click a row of its panel, type in the password dialog. */
class SettingsScreen(val activity: SettingsActivity) {

    /**
     * The panel is read from the fragment container on each call, so it reflects the latest tab
     * swap.
     */
    fun panel() = activity.supportFragmentManager.findFragmentById(R.id.settings_fragment_container) as PreferenceFragmentCompat

    /**
     * Tabs switch on focus, not on click; the 100 ms idle lets the fragment swap finish before the
     * panel is read.
     */
    fun open(tab: Int): PreferenceFragmentCompat {
        activity.findViewById<View>(tab).requestFocus()
        TestSupport.idleFor(100)
        return panel()
    }

    /**
     * Finds the row's adapter position by preference key and scrolls it into view.
     * findViewHolderForAdapterPosition returns null for rows not laid out, so the scroll and idle
     * must come before the click.
     */
    fun click(panel: PreferenceFragmentCompat, key: String) {
        val list = panel.listView
        val position = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(key)
        list.scrollToPosition(position)
        TestSupport.idleFor(100)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        TestSupport.idleFor(100)
    }

    /**
     * Only fills the password field of the latest dialog; the dialog acts on the text itself, so
     * no button is clicked.
     */
    fun type(password: String) {
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edit_dialog_password).setText(password)
        TestSupport.idleFor(100)
    }
}

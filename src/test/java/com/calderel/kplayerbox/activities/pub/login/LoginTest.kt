/*
 * Types a user name and password into the login screen against the test server. A wrong password
 * shows the server's error in a toast and leaves the screen open with no token stored. The right
 * one starts LoadActivity and finishes the login screen. It also stores the token, the default
 * settings and the account preferences, and then the profiles, each marked as synced.
 */
package com.calderel.kplayerbox.activities.pub.login

import android.view.View
import android.widget.EditText
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.pub.load.LoadActivity
import com.calderel.kplayerbox.core.db.dao.profile.ProfileDAOImpl
import com.calderel.kplayerbox.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun wrongPasswordShowsTheServerErrorThenTheAccountLogsIn() {
        // Started before the screen so the login calls reach it; its port is the one the stream
        // URL is checked against.
        TestSupport.server()
        // A new user: the splash opens the login screen with a plain intent.
        val login = TestSupport.start(LoginActivity::class.java)
        fun logIn(password: String) {
            login.findViewById<EditText>(R.id.login_edt_email).setText("cliente")
            login.findViewById<EditText>(R.id.login_edt_senha).setText(password)
            login.findViewById<View>(R.id.login_btn_entrar).performClick()
        }

        logIn("654321")
        // The toast follows the server's answer, so the test waits for it.
        TestSupport.waitUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals("Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast())
        assertNull(TestSupport.peekStarted())
        assertFalse(login.isFinishing)
        assertNull(prefs.getPrefString("TOKEN"))

        logIn("123456")
        TestSupport.waitForStarted(LoadActivity::class.java)
        assertTrue(login.isFinishing)
        assertTrue(ShadowToast.showedToast("Login realizado com sucesso!"))
        assertTrue(prefs.getPrefString("TOKEN")!!.isNotEmpty())
        // The expiration is compared in seconds.
        assertTrue(prefs.getPrefLong("TOKEN_EXPIRATION") > System.currentTimeMillis() / 1000)
        assertEquals("18", prefs.getPrefString("PARENTAL_CONTROL_AGE"))
        // The key is the failure message, so it names the flag that failed.
        for (key in listOf("STREAM_LIST", "EPG", "APP")) assertTrue(key, prefs.getPrefBoolean(key + "_AUTO_UPDATE_STATUS"))
        assertTrue(prefs.getPrefBoolean("P2P_CONFIG_STATUS"))
        for (key in listOf("LIVE", "VOD_MOVIE", "VOD_SERIE")) assertEquals("EXOPLAYER", prefs.getPrefString("PLAYER_PREFERRED_$key"))
        // The account preference: the client token and the stream server the players use.
        assertEquals("ct-ativo-7f3a9c21", prefs.getPrefString("CLIENT_TOKEN"))
        // The stream base URL carries the test server's port.
        assertEquals("http://127.0.0.1:${TestSupport.server().port}/stream/", prefs.getPrefString("STREAM_BASE_URL"))
        assertEquals("suporte@kplayerbox.example", prefs.getPrefString("RESELLER_EMAIL"))
        // The account's profiles, stored as synced (their call may end after the sync screen opened).
        TestSupport.waitUntil { ProfileDAOImpl().list().size == 2 }
        assertEquals(listOf("Carlos", "Infantil"), ProfileDAOImpl().list().map { it.name })
        // Every stored profile is marked as synced.
        assertTrue(ProfileDAOImpl().list().all { it.sync })
    }
}

/*
 * Drives the dashboard after a real sign-in with profile 1. It checks that the avatar shows the
 * profile's picture and that the channel guide reloads only after its interval has passed. It also
 * checks that each number key and each menu button starts its screen, that back needs a
 * confirmation, and that the avatar opens the profile screen. Started screens are read one at a
 * time from Robolectric's record, so each action must start exactly one activity.
 */
package com.calderel.kplayerbox.activities.priv.dashboard

import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.player.live.LivePlayerActivity
import com.calderel.kplayerbox.activities.priv.profile.ProfileActivity
import com.calderel.kplayerbox.activities.priv.search.SearchActivity
import com.calderel.kplayerbox.activities.priv.settings.SettingsActivity
import com.calderel.kplayerbox.activities.priv.vod.movies.MoviesActivity
import com.calderel.kplayerbox.activities.priv.vod.series.SeriesActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.dao.profile.ProfileDAOImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashboardTest {

    /**
     * Pops the next recorded intent. An extra unchecked start would shift every later assertion by
     * one.
     */
    private fun opened(): String = TestSupport.nextStarted()!!.component!!.className

    @Test
    fun menuAndNumberKeysOpenTheirScreensAvatarEpgAndExit() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val dashboard = controller.get()

        // The avatar is the active profile's picture (one colour per image on the stub server).
        val url = ProfileDAOImpl().find(1)!!.imageUrl!!
        // Decodes the stub image straight from the server and takes its first pixel. It is
        // compared with the avatar's centre pixel, which works whatever scaling the avatar
        // applies.
        val colour = URL(url).openStream().use { BitmapFactory.decodeStream(it) }.getPixel(0, 0)
        val avatar = dashboard.findViewById<ImageButton>(R.id.btn_dashboard_profile)
        TestSupport.waitUntil { (avatar.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) } == colour }

        // The guide loads on the first resume, then again only once the interval (3600 s) has passed.
        TestSupport.waitUntil { ShadowToast.showedToast("Guia de canais atualizado.") }
        assertTrue(CacheManager.getEpg().isNotEmpty())
        // Times are in seconds. Stamped 3000 s ago, the 3600 s interval has not passed, so the
        // resume leaves the stamp as it is. Stamped 3700 s ago, the resume reloads the guide and
        // moves the stamp to now or later.
        val now = System.currentTimeMillis() / 1000
        CacheManager.setLastEpgUpdateTime(now - 3000)
        controller.pause().resume()
        assertEquals(now - 3000, CacheManager.getLastEpgUpdateTime())
        CacheManager.setLastEpgUpdateTime(now - 3700)
        // The toast count is taken before the resume, so the wait needs a new toast and not the
        // first load's.
        val toasts = ShadowToast.shownToastCount()
        controller.pause().resume()
        assertTrue(CacheManager.getLastEpgUpdateTime() >= now)
        TestSupport.waitUntil { ShadowToast.shownToastCount() > toasts }
        assertEquals("Guia de canais atualizado.", ShadowToast.getTextOfLatestToast())

        // Keys 1 to 4 go through the window's input queue, as from a remote, rather than calling
        // the screen's key handler directly.
        val keys = listOf(KeyEvent.KEYCODE_1 to LivePlayerActivity::class.java, KeyEvent.KEYCODE_2 to MoviesActivity::class.java,
            KeyEvent.KEYCODE_3 to SeriesActivity::class.java, KeyEvent.KEYCODE_4 to SearchActivity::class.java)
        for ((key, screen) in keys) {
            TestSupport.press(dashboard, key)
            assertEquals(screen.name, opened())
        }
        // The config button is checked only by click. It has no number key in this list.
        val buttons = listOf(R.id.btn_dashboard_live to LivePlayerActivity::class.java, R.id.btn_dashboard_movie to MoviesActivity::class.java,
            R.id.btn_dashboard_serie to SeriesActivity::class.java, R.id.btn_dashboard_search to SearchActivity::class.java,
            R.id.btn_dashboard_config to SettingsActivity::class.java)
        for ((button, screen) in buttons) {
            dashboard.findViewById<View>(button).performClick()
            assertEquals(screen.name, opened())
        }

        // Back asks before leaving: NÃO stays, SIM closes the app.
        fun back(answer: Int) {
            // Back shows a confirmation dialog instead of finishing, and that dialog is the latest
            // one.
            dashboard.onBackPressed()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(answer).performClick()
            // Lets the dismissal that follows the button click run before isShowing is read.
            TestSupport.idleFor(100)
            assertFalse(dialog.isShowing)
        }
        back(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dashboard.isFinishing)
        back(DialogInterface.BUTTON_POSITIVE)
        assertTrue(dashboard.isFinishing)

        // Runs after the dashboard is already finishing, and the click still records the profile
        // screen.
        dashboard.findViewById<View>(R.id.btn_dashboard_profile).performClick()
        assertEquals(ProfileActivity::class.java.name, opened())
    }
}

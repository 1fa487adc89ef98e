/*
 * Tests the profile chooser on a TV-sized screen. The cards helper reads the list's child views
 * and keys them by their name label; synced reads whether the progress bar has gone. The first
 * test cancels the exit dialog, then picks a profile. It expects that profile stored as active,
 * local favourites and history replaced with the server's, and the dashboard started only once.
 * The second test expects the dashboard to open even when the server refuses the profile's lists.
 */
package com.calderel.kplayerbox.activities.priv.profile

import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.dashboard.DashboardActivity
import com.calderel.kplayerbox.core.db.dao.stream.favorite.StreamFavoriteDAOImpl
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.StreamFavorite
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

/** The cards the chooser shows, by name (the screen is a TV's, so all four fit). */
internal fun cards(activity: ProfileActivity): Map<String, View> {
    // Short idle so pending layout binds the RecyclerView's children; only attached children are
    // read.
    TestSupport.idleFor(50)
    val list = activity.findViewById<RecyclerView>(R.id.list_profile)
    // associateBy keeps the last card for a repeated name, so duplicate names collapse to one
    // entry.
    return (0 until list.childCount).map { list.getChildAt(it) }
        .associateBy { it.findViewById<TextView>(R.id.card_profile_name).text.toString() }
}

/**
 * The progress bar gone is taken as the sign that the chooser finished syncing with the server.
 */
internal fun synced(activity: ProfileActivity) = activity.findViewById<ProgressBar>(R.id.pBar).visibility == View.GONE

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class ProfileChooseTest {

    @Test
    fun choosingAProfileTakesItsListsFromTheServerAndOpensTheDashboardOnce() {
        val route = signInCliente()
        assertEquals(ProfileActivity::class.java.name, route.component!!.className)
        // A local favourite, movie 103, that the expected set below lacks, so choosing a profile
        // must drop it.
        StreamFavoriteDAOImpl().insert(StreamFavorite(103, 1, 1L, "MOVIE"))
        val activity = TestSupport.start(ProfileActivity::class.java, route)
        TestSupport.waitUntil { synced(activity) }
        assertEquals(listOf("Carlos", "Infantil"), cards(activity).keys.toList())

        activity.onBackPressed()
        val exit = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Você deseja sair do aplicativo?", exit.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button cancels leaving, so the chooser must stay open.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(activity.isFinishing)

        cards(activity).getValue("Carlos").findViewById<View>(R.id.card_profile_img).performClick()
        TestSupport.waitForStarted(DashboardActivity::class.java)
        assertEquals(1, prefs.getPrefInt("PROFILE_ACTIVE"))
        assertTrue(System.currentTimeMillis() - prefs.getPrefLong("PROFILE_LAST_ZAP") < 60000)
        // Series favourites are compared by series id, and the other types by stream id.
        assertEquals(setOf("MOVIE" to 101, "SERIE" to 201, "LIVE" to 1), StreamFavoriteDAOImpl().list(1)
            .map { it.streamType to if (it.streamType == "SERIE") it.idSerie else it.idStream }.toSet())
        assertEquals(setOf(102, 2001), StreamHistoryDAOImpl().list().filter { it.idProfile == 1 }.map { it.idStream }.toSet())
        assertTrue(activity.isFinishing)
        // About half a second of idling and real time; after that, no further start may be
        // pending, so the dashboard was opened only once.
        repeat(25) { TestSupport.idleFor(20); Thread.sleep(20) }
        assertNull(TestSupport.peekStarted())
    }

    @Test
    fun aProfileWhoseListsTheServerRefusesStillOpensTheDashboard() {
        val activity = TestSupport.start(ProfileActivity::class.java, signInCliente())
        TestSupport.waitUntil { synced(activity) }
        // the session ends while the chooser is open: the profile's lists answer success=false
        prefs.setPref("TOKEN", "refused")
        val infantil = cards(activity).getValue("Infantil").findViewById<View>(R.id.card_profile_img)
        // The card must be within the visible screen before it is clicked.
        TestSupport.assertOnScreen(infantil)
        infantil.performClick()
        TestSupport.waitForStarted(DashboardActivity::class.java)
        // Even after the refused lists, the progress bar must end up gone.
        assertTrue(synced(activity))
    }
}

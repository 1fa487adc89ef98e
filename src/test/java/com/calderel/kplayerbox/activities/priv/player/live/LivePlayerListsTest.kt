/*
 * Exercises the live player's category list, channel list and favourites menu, and how the rows
 * and the guide choose programmes. The first test filters by category, plays a filtered row and
 * clears the filter. It then toggles a favourite through the long-click menu and checks the local
 * DAO, the row's star and the stub server. The second test trims the cached guide so that one
 * channel has no later programme and another has none on now, then moves through the lists with
 * D-pad keys.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.db.dao.stream.favorite.StreamFavoriteDAOImpl
import com.calderel.kplayerbox.core.helper.ServiceHelper
import com.calderel.kplayerbox.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LivePlayerListsTest {

    /**
     * Asks the stub server synchronously through the app's own Retrofit service. The app sends its
     * favourite change asynchronously, so callers poll this inside waitUntil.
     */
    private fun serverFavourites() = RetrofitInitializer().streamFavoriteService().listLive(1, null).execute().body()!!.data.data.map { it.idStream }

    @Test
    fun categoryFiltersClickPlaysLongClickMenuTogglesTheFavourite() {
        LiveTv.signIn()
        val a = LiveTv.open().get()
        // The centre key comes first. Unfiltered, the list then holds all 5 cached lives.
        TestSupport.press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(5, LiveTv.lives(a).itemCount)

        val esportes = LiveTv.row(a, R.id.live_player_list_categories, 2)
        assertEquals("Esportes", esportes.findViewById<TextView>(R.id.lbl_category_name).text.toString())
        esportes.performClick()
        // Category row 2 keeps only lives 2 and 4.
        assertEquals(listOf(2, 4), LiveTv.lives(a).lives.map { it.id })

        // Row 1 of the filtered list is live 4 (live-arena). After the filter is cleared, it stays
        // selected at its full-list position, 3.
        LiveTv.row(a, R.id.live_player_list_lives, 1).performClick()
        assertEquals(LiveTv.urlOf("live-arena"), LiveTv.playing(a))
        assertEquals("live-arena", prefs.getPrefString("LAST_LIVE_WATCHED"))
        LiveTv.row(a, R.id.live_player_list_categories, 0).performClick()
        assertEquals(5, LiveTv.lives(a).itemCount)
        assertEquals(3, LiveTv.lives(a).selectedPos)

        val dao = StreamFavoriteDAOImpl()
        val menu = a.findViewById<View>(R.id.live_player_list_menu)
        // Row 1 of the full list is live 2. Menu row 0 toggles its favourite and closes the menu.
        LiveTv.row(a, R.id.live_player_list_lives, 1).performLongClick()
        assertEquals(View.VISIBLE, menu.visibility)
        LiveTv.row(a, R.id.live_player_list_menu, 0).performClick()
        assertEquals(View.GONE, menu.visibility)
        // The local favourite exists as soon as the click returns. The server copy arrives later,
        // which is why the next line polls.
        assertEquals(2, dao.find(2, 1)!!.idStream)
        TestSupport.waitUntil { 2 in serverFavourites() }
        // Fetches the row again on each call, since the adapter rebinds it after a toggle. Alpha
        // 0.5 marks a favourite and 0.1 marks a non-favourite.
        val star = { LiveTv.row(a, R.id.live_player_list_lives, 1).findViewById<ImageView>(R.id.img_live_player_favorite_status).alpha }
        assertEquals(0.5f, star())

        LiveTv.row(a, R.id.live_player_list_lives, 1).performLongClick()
        LiveTv.row(a, R.id.live_player_list_menu, 0).performClick()
        assertNull(dao.find(2, 1))
        assertEquals(0.1f, star())
        TestSupport.waitUntil { 2 !in serverFavourites() }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-tvdpi")
    fun rowsAndTheGuideShowOnlyTheirOwnChannelsProgrammes() {
        LiveTv.signIn()
        // the guide as the dashboard loads it; KBox Esporte's ends with the programme on now, KBox Arena's starts later
        ServiceHelper.loadEpg(RuntimeEnvironment.getApplication())
        TestSupport.waitUntil { CacheManager.getEpg().isNotEmpty() }
        val now = System.currentTimeMillis()
        // Programme starts are compared with milliseconds. KBox Esporte keeps only programmes that
        // started by now. KBox Arena loses every programme that has started, including any on now.
        CacheManager.getEpg("KBox Esporte")!!.programme.removeAll { it.start > now }
        CacheManager.getEpg("KBox Arena")!!.programme.removeAll { it.start < now }
        val a = LiveTv.open().get()
        // "Notícias" then "Esportes": KBox Esporte takes the first row, where KBox Notícias and its next programme were
        TestSupport.press(a, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf(2, 4), LiveTv.lives(a).lives.map { it.id })
        // KBox Esporte has nothing after its current programme, so the label must be empty and not
        // keep the text bound for the row's previous channel.
        assertEquals("", LiveTv.row(a, R.id.live_player_list_lives, 0).findViewById<TextView>(R.id.lbl_live_player_next_program).text.toString())

        // KBox Arena plays: no programme of its guide is on now, so none is marked
        TestSupport.press(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        // Right moves the focus from the categories into the channel list. The focused row must be
        // laid out and visible before centre plays it.
        TestSupport.assertOnScreen(a.window.decorView.findFocus())
        TestSupport.press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(LiveTv.urlOf("live-arena"), LiveTv.playing(a))
        val epg = a.findViewById<RecyclerView>(R.id.live_player_list_epg)
        // Arena has no programme on now, so no guide row may be marked selected.
        assertTrue((0 until epg.childCount).none { epg.getChildAt(it).isSelected })
    }
}

/*
 * Exercises the series player on a TV-sized screen. For Android's player and for VLC, OK then DOWN
 * must focus the next-episode button. With ExoPlayer, the first episode plays, its next button
 * starts the player for the following episode from zero and finishes the current one, and the
 * played episode's history row is saved and synced to the server. The second test repeats the
 * movie checks from the shared helpers for an episode.
 */
package com.calderel.kplayerbox.activities.priv.player.vod

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.VideoView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.player.vod.serie.VodSeriePlayerActivity
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.StreamHistory
import com.calderel.kplayerbox.core.model.SerieEpisode
import com.calderel.kplayerbox.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class VodSeriePlayerTest {

    @Test
    fun playsTheEpisodeSavesItsProgressAndItsNextButtonOpensTheNextEpisode() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val episodes = CacheManager.getSerie(201).episodes!!
        // DOWN from the other engines' views reaches the button too, once they play
        val playing = mapOf<String, (Activity) -> Boolean>(
            "ANDROIDPLAYER" to { shadowOf(it.findViewById<VideoView>(R.id.defaultPlayerVodSerieView)).videoPath != null },
            "VLCPLAYER" to { it.findViewById<View>(R.id.vod_serie_player_loading).visibility == View.GONE })
        // Iterates over the two entries in map order, setting each one as the preferred engine
        // before opening episodes[1].
        for ((engine, ready) in playing) {
            prefs.setPref("PLAYER_PREFERRED_VOD_SERIE", engine)
            val other = Robolectric.buildActivity(VodSeriePlayerActivity::class.java,
                playerIntent(VodSeriePlayerActivity::class.java, "episode", episodes[1])).setup()
            TestSupport.waitUntil { ready(other.get()) }
            // OK brings up the controller; DOWN must then move focus onto the next button.
            TestSupport.press(other.get(), KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN)
            // The engine name is the failure message, so a failing run names the engine whose view
            // kept focus.
            assertTrue(engine, other.get().findViewById<View>(R.id.vod_serie_player_btn_next).isFocused)
            // Each screen is torn down before the next engine's screen is built.
            other.pause().stop().destroy()
        }
        prefs.setPref("PLAYER_PREFERRED_VOD_SERIE", "EXOPLAYER")
        val screen = Robolectric.buildActivity(VodSeriePlayerActivity::class.java,
            playerIntent(VodSeriePlayerActivity::class.java, "episode", episodes[0])).setup()
        val activity = screen.get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.simpleExoPlayerVodSerieView).visibility)
        TestSupport.waitUntil { activity.findViewById<View>(R.id.vod_serie_player_loading).visibility == View.GONE }
        TestSupport.idleFor(1500)
        // The first episode (index 0) has no previous button.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vod_serie_player_btn_previous).visibility)

        // the remote: OK pauses and shows the row, DOWN reaches "Próximo episódio", OK opens it
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN)
        val button = activity.findViewById<View>(R.id.vod_serie_player_btn_next)
        assertTrue(button.isFocused)
        // Beyond focus, the button must lie within the visible screen.
        TestSupport.assertOnScreen(button)
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // The started intent must open the same activity for episodes[1] at position 0, and the
        // current screen must be finishing.
        val next = TestSupport.nextStarted()!!
        assertEquals(VodSeriePlayerActivity::class.java.name, next.component!!.className)
        assertEquals(episodes[1].id, (next.getSerializableExtra("episode") as SerieEpisode).id)
        assertEquals(0L, next.getSerializableExtra("playbackPosition"))
        assertTrue(activity.isFinishing)

        // The history row checked is episode 0's, the one that played, even though the next
        // episode was opened.
        screen.pause().stop()
        val row = StreamHistoryDAOImpl().find(episodes[0].id, 1)!!
        assertTrue("position ${row.playerPosition}", row.playerPosition > 0)
        TestSupport.waitUntil { StreamHistoryDAOImpl().find(episodes[0].id, 1)!!.sync }
        // The series history can hold other episodes of series 201, so the entry is picked by
        // episode id.
        val sent = RetrofitInitializer().streamHistoryService().listSerie(1, 201).execute().body()!!.data.data
            .single { it.idStream == episodes[0].id }
        assertEquals(row.playerPosition, sent.playerPosition)
        assertEquals(row.progress, sent.progress)
    }

    @Test
    fun aPauseBeforeTheStreamKeepsThePositionResumePlaysOnAndAFailingStreamIsRetriedAfterAPause() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val episode = CacheManager.getSerie(201).episodes!![0]
        val intent = playerIntent(VodSeriePlayerActivity::class.java, "episode", episode)
        prefs.setPref("PLAYER_PREFERRED_VOD_SERIE", "ANDROIDPLAYER")
        pauseBeforeTheStreamThenResume(VodSeriePlayerActivity::class.java, intent, R.id.defaultPlayerVodSerieView).pause().stop().destroy()

        // continued from 1:00 with VLC and left before the stream address comes: the saved position stays
        prefs.setPref("PLAYER_PREFERRED_VOD_SERIE", "VLCPLAYER")
        // Episode row at 60000 ms for series 201 and profile 1, carrying the episode's season and
        // number.
        StreamHistoryDAOImpl().insert(StreamHistory(episode.id, 201, 1, 0L, 0L, 50, 60000L, episode.season, episode.number,
            DBContract.StreamHistoryEntry.STREAM_TYPE_EPISODE))
        Robolectric.buildActivity(VodSeriePlayerActivity::class.java, playerIntent(VodSeriePlayerActivity::class.java, "episode",
            episode, 60000L)).create().start().resume().pause()
        // Leaving before the stream address came must keep the 60000 ms position.
        assertEquals(60000L, StreamHistoryDAOImpl().find(episode.id, 1)!!.playerPosition)

        // Stream addresses now get 404 from a local server that counts each request.
        val asked = goneStreams()
        Robolectric.buildActivity(VodSeriePlayerActivity::class.java, intent).setup()
        assertAFailingStreamIsAskedForAgainAfterAPause(asked)
    }
}

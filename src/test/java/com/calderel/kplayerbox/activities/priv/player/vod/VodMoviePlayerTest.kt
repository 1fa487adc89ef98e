/*
 * Drives the movie player activity under Robolectric, signed in with a chosen profile, and checks
 * what a session leaves behind. It looks at the playback position saved in the local stream
 * history for each movie and profile, at that row's sync flag, and at the copy the server returns.
 * The second test reuses the shared helpers for three cases: a pause before the stream address
 * arrives, a resume with a saved position, and a stream the server answers with 404.
 */
package com.calderel.kplayerbox.activities.priv.player.vod

import android.view.View
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.player.vod.movie.VodMoviePlayerActivity
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.StreamHistory
import com.calderel.kplayerbox.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodMoviePlayerTest {

    @Test
    fun playsTheMovieThenSavesAndSendsTheProgress() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val intent = playerIntent(VodMoviePlayerActivity::class.java, "movie", CacheManager.getMovie(101))
        val screen = Robolectric.buildActivity(VodMoviePlayerActivity::class.java, intent).setup()
        val activity = screen.get()
        // No preferred engine is set in this test, and the ExoPlayer view is the one expected to
        // show.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.simpleExoPlayerVodMovieView).visibility)
        TestSupport.waitUntil { activity.findViewById<View>(R.id.vod_movie_player_loading).visibility == View.GONE }
        // Playback runs for a while, so the position saved on leaving is above zero.
        TestSupport.idleFor(1500)

        // The history row is expected as soon as the screen is paused and stopped, but its sync to
        // the server can finish later, hence the separate wait on sync below.
        screen.pause().stop()
        val row = StreamHistoryDAOImpl().find(101, 1)!!
        assertTrue("position ${row.playerPosition}", row.playerPosition > 0)
        TestSupport.waitUntil { StreamHistoryDAOImpl().find(101, 1)!!.sync }
        // Lists the server's history for profile 1 and movie 101; single() fails the test if the
        // server holds no entry or more than one.
        val sent = RetrofitInitializer().streamHistoryService().listMovie(1, 101).execute().body()!!.data.data.single()
        assertEquals(row.playerPosition, sent.playerPosition)
        assertEquals(row.progress, sent.progress)

        // Profile 2 watches the same movie; profile 1 keeps its own row.
        TestSupport.useProfile(2)
        val second = Robolectric.buildActivity(VodMoviePlayerActivity::class.java, intent).setup()
        TestSupport.waitUntil { second.get().findViewById<View>(R.id.vod_movie_player_loading).visibility == View.GONE }
        second.pause().stop()
        // The ?. keeps the wait going while profile 2 has no row yet, instead of throwing.
        TestSupport.waitUntil { StreamHistoryDAOImpl().find(101, 2)?.sync == true }
        // Profile 2's session must leave profile 1's saved position untouched.
        assertEquals(row.playerPosition, StreamHistoryDAOImpl().find(101, 1)!!.playerPosition)
    }

    @Test
    fun aPauseBeforeTheStreamKeepsThePositionResumePlaysOnAndAFailingStreamIsRetriedAfterAPause() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val intent = playerIntent(VodMoviePlayerActivity::class.java, "movie", CacheManager.getMovie(101))
        // The pause-before-stream check reads the VideoView shadow's state, so Android's player is
        // selected.
        prefs.setPref("PLAYER_PREFERRED_VOD_MOVIE", "ANDROIDPLAYER")
        pauseBeforeTheStreamThenResume(VodMoviePlayerActivity::class.java, intent, R.id.defaultPlayerVodMovieView).pause().stop().destroy()

        // continued from 1:00 with VLC and left before the stream address comes: the saved position stays
        prefs.setPref("PLAYER_PREFERRED_VOD_MOVIE", "VLCPLAYER")
        // A saved row at 60000 ms for movie 101 and profile 1, matching the start position the
        // intent below carries.
        StreamHistoryDAOImpl().insert(StreamHistory(101, 1, 0L, 0L, 50, 60000L, DBContract.StreamHistoryEntry.STREAM_TYPE_MOVIE))
        Robolectric.buildActivity(VodMoviePlayerActivity::class.java, playerIntent(VodMoviePlayerActivity::class.java, "movie",
            CacheManager.getMovie(101), 60000L)).create().start().resume().pause()
        // Leaving before the stream address arrived must not overwrite the 60000 ms with a
        // position from a player that never played.
        assertEquals(60000L, StreamHistoryDAOImpl().find(101, 1)!!.playerPosition)

        // From here on, every request for a stream address reaches a local server that answers
        // 404, and the counter records each one.
        val asked = goneStreams()
        Robolectric.buildActivity(VodMoviePlayerActivity::class.java, intent).setup()
        assertAFailingStreamIsAskedForAgainAfterAPause(asked)
    }
}

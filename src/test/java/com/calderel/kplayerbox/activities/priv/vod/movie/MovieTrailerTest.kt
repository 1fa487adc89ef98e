/*
 * Drives the details screen of movie 101 through an ActivityController so it can be paused,
 * stopped and restarted. After each step it checks that the trailer view is still hidden at 1000
 * ms and later shows with ExoPlayer playing the trailer file from the test server's port.
 */
package com.calderel.kplayerbox.activities.priv.vod.movie

import android.content.Intent
import android.view.View
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The movie trailer: after the short delay the preferred engine (ExoPlayer) plays it, and again after coming back from the player or a pause. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class MovieTrailerTest {

    @Test
    fun trailerPlaysAfterTheDelayAndAgainAfterReturning() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val intent = Intent(RuntimeEnvironment.getApplication(), MovieActivity::class.java).putExtra("movie", 101)
        val controller = Robolectric.buildActivity(MovieActivity::class.java, intent).setup()
        val trailer = controller.get().findViewById<View>(R.id.movie_trailer_player_view)
        val exo = controller.get().findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerVodMovieTrailerView)
        // The trailer is gone at 1000 ms and must then become visible and playing after a further
        // 500 ms plus a wait, so the start delay falls between those points.
        fun playsTrailer() {
            TestSupport.idleFor(1000)
            assertEquals(View.GONE, trailer.visibility)
            TestSupport.idleFor(500)
            TestSupport.waitUntil { trailer.visibility == View.VISIBLE && exo.player!!.isPlaying }
            assertEquals(View.VISIBLE, exo.visibility)
            val uri = exo.player!!.currentMediaItem!!.playbackProperties!!.uri.toString()
            // The URI must end with the test server's port and trailer path; the URI is also the
            // failure message.
            assertTrue(uri, uri.endsWith(":${TestSupport.server().port}/media/trailer/trl101fuga.mp4"))
        }

        playsTrailer()
        // off to the full player and back
        controller.pause().stop()
        // Stopping hides the trailer at once, before any restart.
        assertEquals(View.GONE, trailer.visibility)
        controller.restart().resume()
        playsTrailer()
        // paused and resumed without a stop
        controller.pause().resume()
        playsTrailer()
    }
}

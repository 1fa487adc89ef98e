/*
 * Checks that the preferred player setting picks one of three engine views, with only that view
 * visible, on a TV-sized landscape configuration. For Android's VideoView, it compares the path
 * the shadow received with an address built from the stream base URL, then drives pause and play
 * with OK. For VLC, it waits for the loading spinner to hide.
 */
package com.calderel.kplayerbox.activities.priv.player.vod

import android.view.KeyEvent
import android.view.View
import android.widget.VideoView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.player.vod.movie.VodMoviePlayerActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class VodPlayerEngineTest {

    @Test
    fun thePreferredPlayerPicksTheEngineAndItsView() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val intent = playerIntent(VodMoviePlayerActivity::class.java, "movie", CacheManager.getMovie(101))
        // The order matters: the visibility lists below are compared position by position as
        // Android, ExoPlayer, VLC.
        val views = listOf(R.id.defaultPlayerVodMovieView, R.id.simpleExoPlayerVodMovieView, R.id.vlcPlayerVodMovieView)
        // The expected address is the part of STREAM_BASE_URL before "/stream" plus the movie's
        // media path; a base of X/stream/ gives X/media/movie-101/index.m3u8.
        val stream = prefs.getPrefString("STREAM_BASE_URL")!!.substringBefore("/stream") + "/media/movie-101/index.m3u8"

        // Android's VideoView: it is given the address the redirect names (Robolectric plays no media in it)
        prefs.setPref("PLAYER_PREFERRED_VOD_MOVIE", "ANDROIDPLAYER")
        var screen = Robolectric.buildActivity(VodMoviePlayerActivity::class.java, intent).setup()
        val videoView = screen.get().findViewById<VideoView>(R.id.defaultPlayerVodMovieView)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), views.map { screen.get().findViewById<View>(it).visibility })
        // The path is handed over only once the address is resolved, so it is polled instead of
        // read straight away.
        TestSupport.waitUntil { shadowOf(videoView).videoPath != null }
        assertEquals(stream, shadowOf(videoView).videoPath)
        // OK pauses, OK again plays on
        TestSupport.press(screen.get(), KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).currentVideoState)
        TestSupport.press(screen.get(), KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)
        // The first screen is destroyed before the second is built, so the second engine starts on
        // its own.
        screen.pause().stop().destroy()

        // VLC: the stand-in opens the stream and reports Playing, which hides the spinner
        prefs.setPref("PLAYER_PREFERRED_VOD_MOVIE", "VLCPLAYER")
        screen = Robolectric.buildActivity(VodMoviePlayerActivity::class.java, intent).setup()
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), views.map { screen.get().findViewById<View>(it).visibility })
        TestSupport.waitUntil { screen.get().findViewById<View>(R.id.vod_movie_player_loading).visibility == View.GONE }
        screen.pause().stop().destroy()
    }
}

/*
 * Holds the LiveTv helpers shared by the live player tests, plus a test of which channel the
 * player starts on. LiveTv signs in through the app and opens LivePlayerActivity with or without a
 * Live extra. It reads back the URL given to ExoPlayer, builds the URL a stream should have from
 * the synced prefs, and fetches bound rows from the screen's lists. The test opens the screen
 * three times in order: with no extra, with a chosen live, and with no extra again. The result of
 * the last open depends on what the second one stored.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.model.Live
import com.calderel.kplayerbox.prefs
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The live screen as the app reaches it: library synced through the app, profile 1 chosen. */
internal object LiveTv {
    fun signIn() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
    }

    /** Started as the dashboard starts it (no extras) or as LivesFragment does (the extra "live"). */
    fun open(live: Live? = null): ActivityController<LivePlayerActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity::class.java)
        if (live != null) intent.putExtras(Bundle().apply { putSerializable("live", live) })
        // Idles after setup so that work posted during creation has run before callers read the
        // player or the lists.
        return Robolectric.buildActivity(LivePlayerActivity::class.java, intent).setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The URL the ExoPlayer was given. */
    fun playing(a: Activity): String? = a.findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerLiveView)
            .player?.currentMediaItem?.playbackProperties?.uri?.toString()

    /**
     * Built from two prefs stored during sync, for example stream live-arena gives STREAM_BASE_URL
     * + "live-arena/video.m3u8?token=" + CLIENT_TOKEN.
     */
    fun urlOf(stream: String) = prefs.getPrefString("STREAM_BASE_URL") + stream + "/video.m3u8?token=" + prefs.getPrefString("CLIENT_TOKEN")

    fun row(a: Activity, list: Int, pos: Int): View {
        val rows = a.findViewById<RecyclerView>(list)
        // RecyclerView binds holders only for rows in view, so it scrolls and idles for layout
        // first. A row that still has no holder fails the !! at once.
        rows.scrollToPosition(pos)
        idle()
        return rows.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * The cast gives access to the adapter's filtered lives and its selected position.
     */
    fun lives(a: Activity) = (a.findViewById<RecyclerView>(R.id.live_player_list_lives).adapter as LivePlayerLivesAdapter)
}

@RunWith(RobolectricTestRunner::class)
class LivePlayerActivityTest {

    @Test
    fun playsTheFirstThenTheGivenThenTheLastWatchedChannel() {
        LiveTv.signIn()
        val lives = CacheManager.getLives()
        var screen = LiveTv.open()
        var a = screen.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.simpleExoPlayerLiveView).visibility)
        // With no extra and nothing watched yet, the first cached live plays.
        assertEquals(LiveTv.urlOf(lives[0].stream), LiveTv.playing(a))
        TestSupport.waitUntil { a.findViewById<View>(R.id.live_player_loading).visibility == View.GONE }
        screen.pause().stop().destroy()

        screen = LiveTv.open(lives[2])
        assertEquals(LiveTv.urlOf(lives[2].stream), LiveTv.playing(screen.get()))
        // Opening with an extra also records that stream as the last one watched.
        assertEquals(lives[2].stream, prefs.getPrefString("LAST_LIVE_WATCHED"))
        screen.pause().stop().destroy()

        a = LiveTv.open().get()
        // With no extra again, the stored LAST_LIVE_WATCHED wins over the first channel.
        assertEquals(LiveTv.urlOf(lives[2].stream), LiveTv.playing(a))
    }
}

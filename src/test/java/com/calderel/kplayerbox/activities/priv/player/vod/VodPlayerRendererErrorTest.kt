/*
 * Registers Robolectric's only H.264 decoder with a configure step that throws. It then opens the
 * movie player and expects two things: the codec warning text on the overlay, and the stream being
 * prepared again, which shows the loading spinner.
 */
package com.calderel.kplayerbox.activities.priv.player.vod

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.view.View
import android.widget.TextView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.player.vod.movie.VodMoviePlayerActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class VodPlayerRendererErrorTest {

    @Test
    fun aDecoderThatFailsShowsTheCodecWarningAndReloads() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        // The device's only H.264 decoder cannot be set up: ExoPlayer reports a renderer error.
        val decoder = "c2.box.avc.decoder"
        // A decoder for video/avc at 160x90 with flexible YUV 4:2:0 colour, so codec selection
        // finds it and tries it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(decoder).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 90))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        // The two 1 shl 16 values (65536 bytes) are the input and output buffer sizes. process
        // does nothing, and onConfigured throws, so setting up the decoder fails.
        ShadowMediaCodec.addDecoder(decoder, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {}
            override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) =
                throw IllegalStateException("unsupported profile")
        }))
        val activity = Robolectric.buildActivity(VodMoviePlayerActivity::class.java,
            playerIntent(VodMoviePlayerActivity::class.java, "movie", CacheManager.getMovie(101))).setup().get()
        val warning = activity.findViewById<TextView>(R.id.vod_movie_player_overlay_warning)
        val loading = activity.findViewById<View>(R.id.vod_movie_player_loading)

        // The warning starts out empty, so any text means the error path has run.
        TestSupport.waitUntil { warning.text.isNotEmpty() }
        assertEquals("Codec não suportado. Erro. (K-002)", warning.text.toString())
        // the reload prepares the stream again: buffering shows the spinner that the error hid
        TestSupport.waitUntil { loading.visibility == View.VISIBLE }
    }
}

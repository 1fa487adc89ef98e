package com.calderel.kplayerbox.activities.priv.player.vod

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.VideoView
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.prefs
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVideoView
import java.io.Serializable
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/** The intent the detail screens put together: the item under [key] and the start position. */
internal fun playerIntent(cls: Class<out Activity>, key: String, item: Serializable, position: Long = 0L): Intent =
    Intent(RuntimeEnvironment.getApplication(), cls).putExtras(Bundle().apply {
        putSerializable(key, item)
        putSerializable("playbackPosition", position)
    })

/**
 * A dialog comes over the screen (Android's player) before the stream address does: the released player
 * stays still; the dialog goes and the video plays on.
 */
internal fun <T : Activity> pauseBeforeTheStreamThenResume(cls: Class<T>, intent: Intent, videoView: Int): ActivityController<T> {
    val screen = Robolectric.buildActivity(cls, intent).create().start().resume()
    val video = shadowOf(screen.get().findViewById<VideoView>(videoView))
    screen.pause()
    runCatching { TestSupport.waitUntil(3000) { video.currentVideoState == ShadowVideoView.START } }
    assertEquals(ShadowVideoView.SUSPEND, video.currentVideoState)
    screen.resume()
    TestSupport.waitUntil { video.currentVideoState == ShadowVideoView.START }
    return screen
}

/** Stream addresses that are gone for good (404), and how often they were asked for. */
internal fun goneStreams(): AtomicInteger {
    val asked = AtomicInteger()
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { asked.incrementAndGet(); it.sendResponseHeaders(404, -1); it.close() }
        start()
        prefs.setPref("STREAM_BASE_URL", "http://127.0.0.1:${address.port}/")
    }
    return asked
}

/** VLC plays a stream that is gone: the address lookup and VLC's open fail, and are asked for again only after a pause. */
internal fun assertAFailingStreamIsAskedForAgainAfterAPause(asked: AtomicInteger) {
    TestSupport.waitUntil { asked.get() >= 2 }
    runCatching { TestSupport.waitUntil(1000) { asked.get() > 2 } }
    assertEquals(2, asked.get())
    TestSupport.idleFor(3000)
    TestSupport.waitUntil { asked.get() >= 4 }
}

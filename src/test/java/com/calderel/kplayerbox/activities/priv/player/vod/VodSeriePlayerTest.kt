package com.calderel.kplayerbox.activities.priv.player.vod

import android.view.View
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.player.vod.serie.VodSeriePlayerActivity
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.SerieEpisode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodSeriePlayerTest {

    @Test
    fun playsTheEpisodeSavesItsProgressAndItsNextButtonOpensTheNextEpisode() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val episodes = CacheManager.getSerie(201).episodes!!
        val screen = Robolectric.buildActivity(VodSeriePlayerActivity::class.java,
            playerIntent(VodSeriePlayerActivity::class.java, "episode", episodes[0])).setup()
        val activity = screen.get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.simpleExoPlayerVodSerieView).visibility)
        TestSupport.waitUntil { activity.findViewById<View>(R.id.vod_serie_player_loading).visibility == View.GONE }
        TestSupport.idleFor(1500)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vod_serie_player_btn_previous).visibility)

        activity.findViewById<View>(R.id.vod_serie_player_btn_next).performClick()
        val next = TestSupport.nextStarted()!!
        assertEquals(VodSeriePlayerActivity::class.java.name, next.component!!.className)
        assertEquals(episodes[1].id, (next.getSerializableExtra("episode") as SerieEpisode).id)
        assertEquals(0L, next.getSerializableExtra("playbackPosition"))
        assertTrue(activity.isFinishing)

        screen.pause().stop()
        val row = StreamHistoryDAOImpl().find(episodes[0].id, 1)!!
        assertTrue("position ${row.playerPosition}", row.playerPosition > 0)
        TestSupport.waitUntil { StreamHistoryDAOImpl().find(episodes[0].id, 1)!!.sync }
        val sent = RetrofitInitializer().streamHistoryService().listSerie(1, 201).execute().body()!!.data.data
            .single { it.idStream == episodes[0].id }
        assertEquals(row.playerPosition, sent.playerPosition)
        assertEquals(row.progress, sent.progress)
    }
}

package com.calderel.kplayerbox.activities.priv.vod.serie

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.player.vod.serie.VodSeriePlayerActivity
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.SerieEpisode
import com.calderel.kplayerbox.core.model.StreamHistory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** J13: seasons and episodes stay in step both ways; an episode plays from its saved position, or 0. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class EpisodesJobTest {

    @Test
    fun seasonsAndEpisodesInStepAndAnEpisodePlays() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val now = System.currentTimeMillis()
        StreamHistoryDAOImpl().insert(StreamHistory(2002, 201, 1, now, now, 30, 3000L, 1, 2, "EPISODE"))
        val serie = TestSupport.start(SerieActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SerieActivity::class.java).putExtra("serie", 201))
        TestSupport.idleFor(20)
        val buttons = serie.findViewById<RecyclerView>(R.id.serie_list_button)
        (0 until buttons.childCount).map { buttons.getChildAt(it) }.first { it.findViewById<TextView>(R.id.btn_vod_title).text == "Episódios" }.performClick()
        val screen = TestSupport.start(SerieEpisodeActivity::class.java, TestSupport.waitForStarted(SerieEpisodeActivity::class.java))

        assertEquals("Cidade Grande", screen.findViewById<TextView>(R.id.serie_episode_lbl_title).text.toString())
        val seasons = screen.findViewById<RecyclerView>(R.id.serie_episode_season_list)
        val episodes = screen.findViewById<RecyclerView>(R.id.serie_episode_list)
        fun season(i: Int): View = TestSupport.idleFor(100).let { seasons.findViewHolderForAdapterPosition(i)!!.itemView }
        fun episode(i: Int): View {
            episodes.scrollToPosition(i)
            return TestSupport.idleFor(100).let { episodes.findViewHolderForAdapterPosition(i)!!.itemView }
        }
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Temporada 1" to "2 episódios", "Temporada 2" to "2 episódios"),
                (0..1).map { text(season(it), R.id.btn_vod_title) to text(season(it), R.id.btn_vod_subtitle) })
        assertEquals(listOf("S1:E1 O Começo", "S1:E2 Pistas", "S2:E1 Retorno", "S2:E2 Desfecho"),
                (0..3).map { text(episode(it), R.id.card_vod_serie_episode_season_and_number) + " " + text(episode(it), R.id.card_vod_serie_episode_title) })

        // a season moves the episodes to its first one
        season(1).requestFocus()
        assertEquals(1f, episode(2).alpha)
        assertEquals(2, (episodes.adapter as SerieEpisodeAdapter).selectedPos)
        // an episode moves the seasons to its own
        episode(1).findViewById<View>(R.id.card_vod_serie_episode_img).requestFocus()
        assertEquals(listOf(true, false), (0..1).map { season(it).isActivated })
        assertEquals(1f, episode(1).alpha)

        fun play(i: Int): Pair<Int, Any?> {
            episode(i).findViewById<View>(R.id.card_vod_serie_episode_img).performClick()
            val next = TestSupport.nextStarted()!!
            assertEquals(VodSeriePlayerActivity::class.java.name, next.component!!.className)
            return (next.extras!!.getSerializable("episode") as SerieEpisode).id to next.extras!!.getSerializable("playbackPosition")
        }
        assertEquals(2002 to 3000L, play(1))
        assertEquals(2003 to 0L, play(2))
    }
}

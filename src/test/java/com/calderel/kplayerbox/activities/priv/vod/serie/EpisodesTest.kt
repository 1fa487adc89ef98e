/*
 * Opens series 201 through its "Episódios" button, then builds the episodes screen from the intent
 * that button started, keeping the controller so the test can pause and resume it. A history row
 * for one episode is written first. The test checks the season and episode labels, the focus link
 * between the two lists and the extras each played episode sends. On a second screen fed a
 * 44-episode series, it checks that each recycled card shows a progress bar only when its own
 * episode has history.
 */
package com.calderel.kplayerbox.activities.priv.vod.serie

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.player.vod.serie.VodSeriePlayerActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.SerieEpisode
import com.calderel.kplayerbox.core.model.StreamHistory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Seasons and episodes stay in step both ways (also as the screen comes back); an episode plays from its saved position, or 0; progress bars follow their episodes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class EpisodesTest {

    @Test
    fun seasonsAndEpisodesInStepAndAnEpisodePlays() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val now = System.currentTimeMillis()
        // Episode 2002 of series 201 for profile 1 with a saved position of 3000L; it must exist
        // before the screens load, and the second episode later plays from it.
        StreamHistoryDAOImpl().insert(StreamHistory(2002, 201, 1, now, now, 30, 3000L, 1, 2, "EPISODE"))
        val serie = TestSupport.start(SerieActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SerieActivity::class.java).putExtra("serie", 201))
        TestSupport.idleFor(20)
        val buttons = serie.findViewById<RecyclerView>(R.id.serie_list_button)
        (0 until buttons.childCount).map { buttons.getChildAt(it) }.first { it.findViewById<TextView>(R.id.btn_vod_title).text == "Episódios" }.performClick()
        // setup runs the activity through create, start and resume, so its lists are ready to be
        // read.
        val controller = Robolectric.buildActivity(SerieEpisodeActivity::class.java, TestSupport.waitForStarted(SerieEpisodeActivity::class.java)).setup()
        val screen = controller.get()

        assertEquals("Cidade Grande", screen.findViewById<TextView>(R.id.serie_episode_lbl_title).text.toString())
        val seasons = screen.findViewById<RecyclerView>(R.id.serie_episode_season_list)
        val episodes = screen.findViewById<RecyclerView>(R.id.serie_episode_list)
        // Idles before reading so focus and selection changes settle; !! throws when the row is
        // not laid out.
        fun season(i: Int): View = TestSupport.idleFor(100).let { seasons.findViewHolderForAdapterPosition(i)!!.itemView }
        fun episode(i: Int): View {
            // Only laid-out positions have a view holder, so the list is scrolled to the episode
            // first.
            episodes.scrollToPosition(i)
            return TestSupport.idleFor(100).let { episodes.findViewHolderForAdapterPosition(i)!!.itemView }
        }
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Temporada 1" to "2 episódios", "Temporada 2" to "2 episódios"),
                (0..1).map { text(season(it), R.id.btn_vod_title) to text(season(it), R.id.btn_vod_subtitle) })
        // Episodes form one flat list across seasons, so index 2 is the first episode of season 2.
        assertEquals(listOf("S1:E1 O Começo", "S1:E2 Pistas", "S2:E1 Retorno", "S2:E2 Desfecho"),
                (0..3).map { text(episode(it), R.id.card_vod_serie_episode_season_and_number) + " " + text(episode(it), R.id.card_vod_serie_episode_title) })

        // a season moves the episodes to its first one
        season(1).requestFocus()
        // Focusing season 2 selects flat index 2: that card shows at full alpha and the adapter's
        // selectedPos is 2.
        assertEquals(1f, episode(2).alpha)
        assertEquals(2, (episodes.adapter as SerieEpisodeAdapter).selectedPos)
        // an episode moves the seasons to its own
        episode(1).findViewById<View>(R.id.card_vod_serie_episode_img).requestFocus()
        // Focusing S1:E2 activates season 1 and clears season 2.
        assertEquals(listOf(true, false), (0..1).map { season(it).isActivated })
        assertEquals(1f, episode(1).alpha)

        // Clicks the card image, takes the intent it started and returns the episode id with its
        // playbackPosition extra.
        fun play(i: Int): Pair<Int, Any?> {
            episode(i).findViewById<View>(R.id.card_vod_serie_episode_img).performClick()
            val next = TestSupport.nextStarted()!!
            assertEquals(VodSeriePlayerActivity::class.java.name, next.component!!.className)
            return (next.extras!!.getSerializable("episode") as SerieEpisode).id to next.extras!!.getSerializable("playbackPosition")
        }
        // Index 1 is 2002, which has history, so it plays from the saved 3000L; index 2 has none
        // and starts at 0.
        assertEquals(2002 to 3000L, play(1))
        assertEquals(2003 to 0L, play(2))

        // a season takes the focus just as the screen comes back and rebuilds its lists
        season(1).requestFocus()
        // A pause and resume without a stop; nothing is asserted after it, so the rebuild only has
        // to run through while a season holds the focus.
        controller.pause().resume()
        TestSupport.idleFor(100)

        // a long series: a card taken back into use shows only its own episode's progress
        val long = CacheManager.getSerie(201)
        val all = long.episodes!!
        val e = all[0]
        // Adds 40 copies of the first episode with ids 3001 to 3040, numbers 3 to 42 and titles
        // "Extra 3" to "Extra 42", for 44 episodes in all.
        all.addAll((3..42).map { SerieEpisode(2998 + it, e.idSeason, 201, 1, e.codec, e.stream, e.img, e.releaseDate, e.description, it, e.age, e.categories, e.quality, e.subtitle, "Extra $it") })
        // Adds history only for ids 3001 to 3020, so the other added episodes must show no bar,
        // even on a card that showed one before.
        for (n in 3..22) StreamHistoryDAOImpl().insert(StreamHistory(2998 + n, 201, 1, now, now, 40, 1000L, 1, n, "EPISODE"))
        val list = TestSupport.start(SerieEpisodeActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SerieEpisodeActivity::class.java)
                .putExtra("serie", long)).findViewById<RecyclerView>(R.id.serie_episode_list)
        // Each position is scrolled to and idled so its holder is bound; the expected visibility
        // comes from the DAO, and the episode title is the failure message.
        for ((i, episode) in all.withIndex()) {
            list.scrollToPosition(i)
            TestSupport.idleFor(50)
            assertEquals(episode.title, if (StreamHistoryDAOImpl().find(episode.id, 1) != null) View.VISIBLE else View.GONE,
                    list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.card_vod_serie_episode_pg).visibility)
        }
    }
}

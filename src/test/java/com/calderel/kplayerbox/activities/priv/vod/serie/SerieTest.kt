/*
 * Builds the screen for series 201 and checks its text labels and the age badge colour. It then
 * checks that the trailer plays from the test server after setup, after a stop and restart, and
 * after a pause and resume. Next it waits for the buttons to reflect the history and favourite
 * held by the server, and checks the intents that the play and "Episódios" buttons start. Last, it
 * toggles the favourite while the server runs and again after it is stopped.
 */
package com.calderel.kplayerbox.activities.priv.vod.serie

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.player.vod.serie.VodSeriePlayerActivity
import com.calderel.kplayerbox.core.db.dao.stream.favorite.StreamFavoriteDAOImpl
import com.calderel.kplayerbox.core.model.SerieDetail
import com.calderel.kplayerbox.core.model.SerieEpisode
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The details, the trailer (again after coming back), the server's history and favourite merged, the next episode, "Episódios" and my list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class SerieTest {

    @Test
    fun detailsTrailerAndTheNextEpisodeAfterTheServersHistory() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(SerieActivity::class.java, Intent(app, SerieActivity::class.java).putExtra("serie", 201)).setup()
        val screen = controller.get()

        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Cidade Grande", "2019", "12+", "2 Temporada(s)", "Ação", "Detetives investigam crimes na metrópole.",
                "Elenco: Rafael Moura, Júlia Alves", "Diretor: Lúcia Torres"),
                listOf(R.id.serie_lbl_title, R.id.serie_lbl_year, R.id.serie_lbl_age, R.id.serie_lbl_number_seasons, R.id.serie_lbl_category,
                        R.id.serie_lbl_description, R.id.serie_lbl_cast, R.id.serie_lbl_director).map(::text))
        // The "12+" badge background is a ColorDrawable in colorBaseYellow.
        assertEquals(ContextCompat.getColor(app, R.color.colorBaseYellow), (screen.findViewById<View>(R.id.serie_lbl_age).background as ColorDrawable).color)

        val trailer = screen.findViewById<View>(R.id.serie_trailer_player_view)
        val exo = screen.findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerVodSerieTrailerView)
        // Idles 1500 first, then waits for the view to be visible and the player playing; the URI
        // must point at the test server's port and this series' trailer file, and it is also the
        // failure message.
        fun playsTrailer() {
            TestSupport.idleFor(1500)
            TestSupport.waitUntil { trailer.visibility == View.VISIBLE && exo.player!!.isPlaying }
            val uri = exo.player!!.currentMediaItem!!.playbackProperties!!.uri.toString()
            assertTrue(uri, uri.endsWith(":${TestSupport.server().port}/media/trailer/trl201cidade.mp4"))
        }
        playsTrailer()
        controller.pause().stop()
        // A stop hides the trailer view.
        assertEquals(View.GONE, trailer.visibility)
        controller.restart().resume()
        playsTrailer()
        // a window over the screen and gone: paused and resumed without a stop
        controller.pause().resume()
        playsTrailer()

        // the server has S1 Ep. 1 finished and the series in the profile's list
        val list = screen.findViewById<RecyclerView>(R.id.serie_list_button)
        fun buttons(): List<View> = TestSupport.idleFor(20).let { (0 until list.childCount).map { list.getChildAt(it) } }
        fun button(title: String) = buttons().first { it.findViewById<TextView>(R.id.btn_vod_title).text == title }
        // The buttons change only once the server's answers arrive, so the test waits for this
        // exact list.
        TestSupport.waitUntil {
            buttons().map { it.findViewById<TextView>(R.id.btn_vod_title).text.toString() } ==
                    listOf("Assistir S1: Ep. 2", "Episódios", "Remover da minha lista")
        }

        button("Assistir S1: Ep. 2").performClick()
        val play = TestSupport.nextStarted()!!
        assertEquals(VodSeriePlayerActivity::class.java.name, play.component!!.className)
        assertEquals(2002, (play.extras!!.getSerializable("episode") as SerieEpisode).id)
        // The next episode starts from 0.
        assertEquals(0L, play.extras!!.getSerializable("playbackPosition"))

        button("Episódios").performClick()
        val episodes = TestSupport.nextStarted()!!
        assertEquals(SerieEpisodeActivity::class.java.name, episodes.component!!.className)
        // This button passes the whole SerieDetail rather than an id, along with idEpisode 2001.
        assertEquals(201, (episodes.extras!!.getSerializable("serie") as SerieDetail).id)
        assertEquals(2001, episodes.extras!!.getSerializable("idEpisode"))

        // my list: the local favourite and the button follow, with the server and without it
        button("Remover da minha lista").performClick()
        // Removing deletes the local favourite row.
        assertEquals(null, StreamFavoriteDAOImpl().findBySerie(201, 1))
        // With the server stopped, adding must still store the favourite locally.
        TestSupport.server().stop()
        button("Adicionar a minha lista").performClick()
        assertEquals(201, StreamFavoriteDAOImpl().findBySerie(201, 1)!!.idSerie)
        // first throws unless a button now has this title, so this line checks that the button
        // switched back.
        button("Remover da minha lista")
    }
}

/*
 * Opens the details of movie 102 for profile 1 with a local favourite already stored, then checks
 * the labels and the age badge colour. It then checks the buttons after the server's history and
 * favourite are merged. After the merge the local favourite must be gone and a resume button at
 * 35% must be added. Both play buttons start the movie player with the full Movie and a playback
 * position.
 */
package com.calderel.kplayerbox.activities.priv.vod.movie

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.player.vod.movie.VodMoviePlayerActivity
import com.calderel.kplayerbox.core.db.dao.stream.favorite.StreamFavoriteDAOImpl
import com.calderel.kplayerbox.core.model.Movie
import com.calderel.kplayerbox.core.model.StreamFavorite
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The details, the server's history and favourite merged on first open, and "Continuar" / "Assistir do início" open the player at their positions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class MovieTest {

    @Test
    fun detailsMergeTheServerAndPlayFromTheSavedPosition() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        // This local favourite is expected to give way to the server's data: after the merge the
        // screen shows an add button, not a remove one.
        StreamFavoriteDAOImpl().insert(StreamFavorite(102, 1, System.currentTimeMillis(), "MOVIE"))
        val app = RuntimeEnvironment.getApplication()
        val screen = TestSupport.start(MovieActivity::class.java, Intent(app, MovieActivity::class.java).putExtra("movie", 102))

        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Férias em Família", "2019", "FHD", "LIVRE", "1h 35min", "Comédia", "Uma viagem de férias onde tudo dá errado.",
                "Elenco: Beatriz Melo, João Dias", "Diretor: Clara Nunes"),
                listOf(R.id.movie_lbl_title, R.id.movie_lbl_year, R.id.movie_lbl_quality, R.id.movie_lbl_age, R.id.movie_lbl_duration,
                        R.id.movie_lbl_category, R.id.movie_lbl_description, R.id.movie_lbl_cast, R.id.movie_lbl_director).map(::text))
        // The age label's background must be a ColorDrawable, and the LIVRE rating must use the
        // green colour resource.
        assertEquals(ContextCompat.getColor(app, R.color.colorGreen), (screen.findViewById<View>(R.id.movie_lbl_age).background as ColorDrawable).color)

        // the server has this movie at 35% (10500 ms) and not in the profile's list
        TestSupport.waitUntil { titles(screen) == listOf("Continuar", "Assistir do início", "Adicionar a minha lista") }
        // Progress 35 comes from the server's history: 35% of the movie is the 10500 ms passed
        // below.
        assertEquals(35, button(screen, "Continuar").findViewById<ProgressBar>(R.id.pg_vod).progress)

        button(screen, "Continuar").performClick()
        val resume = TestSupport.nextStarted()!!
        assertEquals(VodMoviePlayerActivity::class.java.name, resume.component!!.className)
        // The player gets the whole Movie object, unlike the details screen, which gets only an
        // id.
        assertEquals(102, (resume.extras!!.getSerializable("movie") as Movie).id)
        assertEquals(10500L, resume.extras!!.getSerializable("playbackPosition"))

        button(screen, "Assistir do início").performClick()
        // Playing from the start passes 0L, not the saved 10500.
        assertEquals(0L, TestSupport.nextStarted()!!.extras!!.getSerializable("playbackPosition"))
    }

    /**
     * Idles 20 ms so the merged button list is laid out before its children are read.
     */
    private fun buttons(screen: Activity): List<View> {
        TestSupport.idleFor(20)
        val list = screen.findViewById<RecyclerView>(R.id.movie_list_button)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun titles(screen: Activity) = buttons(screen).map { it.findViewById<TextView>(R.id.btn_vod_title).text.toString() }

    private fun button(screen: Activity, title: String) = buttons(screen).first { it.findViewById<TextView>(R.id.btn_vod_title).text == title }
}

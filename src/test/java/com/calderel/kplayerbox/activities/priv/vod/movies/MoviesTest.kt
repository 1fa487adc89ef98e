/*
 * Seeds profile 1 with one favourite and four history entries, opens the movie screen and checks
 * every row's title and sorted card titles. It then opens a title's details from the first
 * category row. Next it appends forty copies of a cached movie, half with an empty picture,
 * restarts the screen and scrolls the first category so card views are reused. A reused card for a
 * title without a picture must show none.
 */
package com.calderel.kplayerbox.activities.priv.vod.movies

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.vod.movie.MovieActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.dao.stream.favorite.StreamFavoriteDAOImpl
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.StreamFavorite
import com.calderel.kplayerbox.core.model.StreamHistory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rows of the movie screen (favourites, progress 1-96, categories, progress > 96), then a title opens its details; a card shows only its own title's picture. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class MoviesTest {

    @Test
    fun rowsFollowTheProfileListsAndATitleOpensItsDetails() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val now = System.currentTimeMillis()
        StreamFavoriteDAOImpl().insert(StreamFavorite(105, 1, now, "MOVIE"))
        // Progress values 1, 96, 97 and 0 test the row bounds: 101 and 102 go to "Continue
        // assistindo", 103 to "Assista novamente", and 104 to neither. Subtracting the index keeps
        // the times distinct.
        for ((i, p) in listOf(101 to 1, 102 to 96, 103 to 97, 104 to 0).withIndex())
            StreamHistoryDAOImpl().insert(StreamHistory(p.first, 1, now - i, now - i, p.second, 1000L, "MOVIE"))

        val app = RuntimeEnvironment.getApplication()
        val screen = TestSupport.start(MoviesActivity::class.java, Intent(app, MoviesActivity::class.java))
        val list = screen.findViewById<RecyclerView>(R.id.listMoviesCategories)
        val rows = rows(list)
        assertEquals(listOf(
                "Minha lista" to listOf("Noite Sombria"),
                "Continue assistindo" to listOf("Fuga Implacável", "Férias em Família"),
                "Ação" to listOf("Final de Campeonato", "Fuga Implacável", "Noite Sombria"),
                "Comédia" to listOf("Férias em Família", "O Técnico Atrapalhado"),
                "Assista novamente" to listOf("Final de Campeonato"),
                "Esportes" to listOf("Final de Campeonato", "O Técnico Atrapalhado")), rows)

        // Row 2 is the first category row, after the favourites row and the progress row.
        list.scrollToPosition(2)
        TestSupport.idleFor(100)
        // The row's view holder exists only after the scroll and idle above.
        val cards = list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<RecyclerView>(R.id.list_movies)
        val card = (0 until cards.childCount).map { cards.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title).text == "Noite Sombria" }
        TestSupport.assertOnScreen(card)
        card.performClick()
        val next = TestSupport.nextStarted()!!
        assertEquals(MovieActivity::class.java.name, next.component!!.className)
        assertEquals(105, next.extras!!.getSerializable("movie"))

        // a long row: a card taken back into use for a title without a picture shows none
        val base = CacheManager.getMovies().first { it.id == 101 }
        // The copies keep 101's category, and copies 21 to 40 have an empty img, so scrolling the
        // row far enough reuses cards for titles with no picture.
        CacheManager.getMovies().addAll((1..40).map { base.copy(id = 900 + it, title = "Extra $it", img = if (it > 20) "" else base.img) })
        val again = TestSupport.start(MoviesActivity::class.java, Intent(app, MoviesActivity::class.java)).findViewById<RecyclerView>(R.id.listMoviesCategories)
        again.scrollToPosition(2)
        TestSupport.idleFor(100)
        val action = again.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<RecyclerView>(R.id.list_movies)
        fun banner(i: Int) = action.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<ImageView>(R.id.image)
        // Waits for the first banner to load, so drawables are being set before the scroll checks
        // begin.
        TestSupport.waitUntil { banner(0).drawable != null }
        for ((i, movie) in CacheManager.getMoviesByCategoryId(1).withIndex()) {
            action.scrollToPosition(i)
            TestSupport.idleFor(50)
            // Only titles with an empty img are checked: a reused card must not keep the previous
            // title's drawable. The title is the failure message.
            if (movie.img.isEmpty()) assertEquals(movie.title, null, banner(i).drawable)
        }
    }

    /** Each row's title and its cards' titles (sorted), scrolling to every row. */
    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { i ->
        list.scrollToPosition(i)
        TestSupport.idleFor(100)
        // Each row is scrolled into view first, because only laid-out rows have a view holder.
        val row = list.findViewHolderForAdapterPosition(i)!!.itemView
        val cards = row.findViewById<RecyclerView>(R.id.list_movies)
        // Only the laid-out cards of the row are read, and they are sorted so the check does not
        // depend on card order.
        row.findViewById<TextView>(R.id.lbl_movie_category_name).text.toString() to
                (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }.sorted()
    }
}

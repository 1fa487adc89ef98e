/*
 * Writes favourites and episode history for three profiles, starts the series screen for each and
 * compares every row's title and card titles, read by rows(), with the expected list. Profile 1
 * covers my list, continue and watch again. Profile 2 covers a finished first episode and a
 * progress of 0. Profile 3, with nothing stored, covers a long list of categories that includes a
 * run of empty ones. One card click checks that a series opens its details with its id.
 */
package com.calderel.kplayerbox.activities.priv.vod.series

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.vod.serie.SerieActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.dao.stream.favorite.StreamFavoriteDAOImpl
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.StreamFavorite
import com.calderel.kplayerbox.core.model.StreamHistory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The series rows. An episode in progress, or finished but not the last, is "continue" (one card per series);
 * the last one finished is "watch again"; progress 0 is neither; a category without series is left out, also many in a row.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class SeriesTest {

    @Test
    fun rowsFollowTheEpisodesWatchedAndASeriesOpensItsDetails() {
        TestSupport.signIn()
        // a VOD category without series (the finished row goes in at index 2 of the cached list)
        CacheManager.getCategoriesVod().add(1, Category(9, "Documentários", "", 9, "", true, false))
        val now = System.currentTimeMillis()
        // Every row uses the same time and position, so only the episode, its number and the
        // progress differ.
        fun watched(profile: Int, episode: Int, serie: Int, number: Int, progress: Int) = StreamHistoryDAOImpl()
                .insert(StreamHistory(episode, serie, profile, now, now, progress, 1000L, 1, number, "EPISODE"))

        TestSupport.useProfile(1)
        // Series 201 in profile 1's list gives the "Minha lista" row.
        StreamFavoriteDAOImpl().insert(StreamFavorite(201, 1, now))
        watched(1, 2001, 201, 1, 30)
        // Two episodes of 201 in progress still give one card in "Continue assistindo".
        watched(1, 2002, 201, 2, 50)
        // Episode 3 of series 202 finished puts 202 in "Assista novamente".
        watched(1, 2007, 202, 3, 100)
        // The empty "Documentários" category added above gets no row.
        assertEquals(listOf(
                "Minha lista" to listOf("Cidade Grande"),
                "Continue assistindo" to listOf("Cidade Grande"),
                "Ação" to listOf("Cidade Grande"),
                "Assista novamente" to listOf("Mar Aberto"),
                "Comédia" to listOf("Mar Aberto"),
                "Esportes" to listOf("Mar Aberto")), rows(open()))

        TestSupport.useProfile(2)
        // Episode 1 of 201 finished but not last counts as continue; episode 1 of 202 at progress
        // 0 adds no row.
        watched(2, 2001, 201, 1, 100)
        watched(2, 2005, 202, 1, 0)
        val list = open()
        assertEquals(listOf(
                "Continue assistindo" to listOf("Cidade Grande"),
                "Ação" to listOf("Cidade Grande"),
                "Comédia" to listOf("Mar Aberto"),
                "Esportes" to listOf("Mar Aberto")), rows(list))

        // Index 2 is "Comédia"; the list is scrolled and idled so its holder exists.
        list.scrollToPosition(2)
        TestSupport.idleFor(100)
        val card = list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<RecyclerView>(R.id.list_series).getChildAt(0)
        TestSupport.assertOnScreen(card)
        card.performClick()
        val next = TestSupport.nextStarted()!!
        assertEquals(SerieActivity::class.java.name, next.component!!.className)
        // The serie extra is the plain id.
        assertEquals(202, next.extras!!.getSerializable("serie"))

        // many rows, nine without series one after another: every one of them is left out
        TestSupport.useProfile(3)
        val serie = CacheManager.getSeries().first { it.id == 201 }
        // Twelve categories, ids 60 to 71, are appended and attached to series 201, so each gets a
        // row holding it.
        for (k in 0 until 12) Category(60 + k, "Lista $k", "", 60 + k, "", true, false).let { CacheManager.getCategoriesVod().add(it); serie.categories.add(it) }
        // Nine empty categories inserted at indexes 5 to 13 form an unbroken run of rows with no
        // series.
        for (k in 0 until 9) CacheManager.getCategoriesVod().add(5 + k, Category(80 + k, "Vazia $k", "", 80 + k, "", true, false))
        // Profile 3 has no history or favourite, so only category rows appear.
        assertEquals(listOf("Ação" to listOf("Cidade Grande"), "Comédia" to listOf("Mar Aberto"), "Esportes" to listOf("Mar Aberto")) +
                (0 until 12).map { "Lista $it" to listOf("Cidade Grande") }, rows(open()))
    }

    /**
     * Starts a new series screen and returns its category list.
     */
    private fun open() = TestSupport.start(SeriesActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SeriesActivity::class.java))
            .findViewById<RecyclerView>(R.id.listSeriesCategories)

    /** Each row's title and its cards' titles, scrolling to every row. */
    private fun rows(list: RecyclerView) = generateSequence(0) { it + 1 }.takeWhile { it < list.adapter!!.itemCount }.map { i ->
        list.scrollToPosition(i)
        // Lets the scrolled row bind; the !! below throws if it has not.
        TestSupport.idleFor(100)
        val row = list.findViewHolderForAdapterPosition(i)!!.itemView
        val cards = row.findViewById<RecyclerView>(R.id.list_series)
        // The row title is trimmed before the comparison.
        row.findViewById<TextView>(R.id.lbl_serie_category_name).text.toString().trim() to
                (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }.toList()
}

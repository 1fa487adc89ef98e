/*
 * Drives the search screen for profile 1, with parental control on and password 1234. It checks
 * the starting category and a second category, then opens a series. Next it filters with on-screen
 * keys and a hardware key, opens an age-gated movie through the password dialog, and finally
 * commits accented text the way an input method does. The local helpers read only the cards the
 * result list has laid out, after a short idle, so every check sees the list as rendered rather
 * than its adapter.
 */
package com.calderel.kplayerbox.activities.priv.search

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.vod.movie.MovieActivity
import com.calderel.kplayerbox.activities.priv.vod.serie.SerieActivity
import com.calderel.kplayerbox.prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** A category lists its titles, typed letters (on-screen keyboard, keys, an accent) filter by title, a result opens its details (gate for 18). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class SearchTest {

    @Test
    fun categoriesAndTypedTitlesFindTitlesThatOpenTheirDetails() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        prefs.setPref("PARENTAL_CONTROL_STATUS", true)
        prefs.setPref("PARENTAL_CONTROL_PASSWORD", "1234")
        val screen = TestSupport.start(SearchActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java))
        val results = screen.findViewById<RecyclerView>(R.id.search_list_result)
        // Idles 50 ms so a new category or filter has been applied, then reads the laid-out
        // children of the result list.
        fun cards(): List<View> = TestSupport.idleFor(50).let { (0 until results.childCount).map { results.getChildAt(it) } }
        // Each entry is "title (type)", for example "Mar Aberto (Série)". The list is sorted, so
        // the assertions do not depend on the screen's order.
        fun found() = cards().map { it.findViewById<TextView>(R.id.card_2_vod_search_title).text.toString() + " (" +
                it.findViewById<TextView>(R.id.card_2_vod_search_type).text + ")" }.sorted()
        fun open(title: String) = cards().first { it.findViewById<TextView>(R.id.card_2_vod_search_title).text == title }.performClick()

        // the first category is chosen at the start
        assertEquals(listOf("Cidade Grande (Série)", "Final de Campeonato (Filme)", "Fuga Implacável (Filme)", "Noite Sombria (Filme)"), found())
        // Child 1 of the category list is the second category; clicking it replaces the results.
        screen.findViewById<RecyclerView>(R.id.search_list_category).getChildAt(1).performClick()
        assertEquals(listOf("Férias em Família (Filme)", "Mar Aberto (Série)", "O Técnico Atrapalhado (Filme)"), found())
        open("Mar Aberto")
        val serie = TestSupport.nextStarted()!!
        assertEquals(SerieActivity::class.java.name, serie.component!!.className)
        // The details screen gets only the series id (202) under the "serie" extra, not an object.
        assertEquals(202, serie.extras!!.getSerializable("serie"))

        screen.findViewById<View>(R.id.keyboard_btn_n).performClick()
        screen.findViewById<View>(R.id.keyboard_btn_o).performClick()
        // A hardware key press, down then up, appends to the same text as the on-screen buttons,
        // so the field reads "noi".
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I))
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I))
        assertEquals("noi", screen.findViewById<EditText>(R.id.search_edt_search).text.toString())
        // The filtered list is waited for rather than checked at once, since the results may
        // update after the text changes.
        TestSupport.waitUntil { found() == listOf("Noite Sombria (Filme)") }

        open("Noite Sombria")
        // The movie is gated for 18, so opening it shows the password dialog. Setting the right
        // password in its field is enough for the details screen to start; no button is clicked.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edit_dialog_password).setText("1234")
        val movie = TestSupport.nextStarted()!!
        assertEquals(MovieActivity::class.java.name, movie.component!!.className)
        assertEquals(105, movie.extras!!.getSerializable("movie"))

        // accented letters, as an input method commits them, find the accented title
        repeat(3) { screen.findViewById<View>(R.id.keyboard_btn_backspace).performClick() }
        // The text goes through the screen's input connection as one commit, not as separate key
        // events, which is how an input method delivers accented letters.
        screen.keyboardInput!!.commitText("fé", 1)
        TestSupport.waitUntil { found() == listOf("Férias em Família (Filme)") }
    }
}

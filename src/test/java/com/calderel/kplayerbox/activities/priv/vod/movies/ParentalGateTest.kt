/*
 * Starts the movies screen with parental control on and a password stored, then clicks two cards
 * in the first category row. The test types into the password dialog with setText alone and
 * asserts at once, so the dialog acts on the text itself with no button pressed: the wrong value
 * leaves it open with a toast, and the right one closes it and starts MovieActivity.
 */
package com.calderel.kplayerbox.activities.priv.vod.movies

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.vod.movie.MovieActivity
import com.calderel.kplayerbox.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** With parental control on, an age-18 title asks the password: a wrong one keeps the dialog, the right one opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class ParentalGateTest {

    @Test
    fun adultTitleAsksThePasswordAndOthersOpenDirectly() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        // Both prefs are set before the screen is started, so they are in place when it loads.
        prefs.setPref("PARENTAL_CONTROL_STATUS", true)
        prefs.setPref("PARENTAL_CONTROL_PASSWORD", "1234")
        val screen = TestSupport.start(MoviesActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MoviesActivity::class.java))
        // Lets the rows bind; without it the view holder at position 0 can be null and the !!
        // below throws.
        TestSupport.idleFor(100)
        val row = screen.findViewById<RecyclerView>(R.id.listMoviesCategories).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Ação", row.findViewById<TextView>(R.id.lbl_movie_category_name).text.toString())
        val cards = row.findViewById<RecyclerView>(R.id.list_movies)
        // Searches only the cards laid out in the row; first throws if the title is not among
        // them.
        fun card(title: String) = (0 until cards.childCount).map { cards.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.title).text.toString() == title }

        card("Fuga Implacável").performClick()
        // The movie extra is the plain id, 101, not a model object.
        assertEquals(101, TestSupport.nextStarted()!!.extras!!.getSerializable("movie"))
        // No dialog has been shown yet, so the unrestricted title opened without the gate.
        assertNull(ShadowDialog.getLatestDialog())

        card("Noite Sombria").performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val password = dialog.findViewById<EditText>(R.id.edit_dialog_password)
        password.setText("4321")
        assertEquals("Senha inválida!", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        // Nothing was started after the wrong password.
        assertNull(TestSupport.peekStarted())

        password.setText("1234")
        assertFalse(dialog.isShowing)
        val next = TestSupport.nextStarted()!!
        assertEquals(MovieActivity::class.java.name, next.component!!.className)
        // Once the gate is passed, the restricted title passes its own id, 105.
        assertEquals(105, next.extras!!.getSerializable("movie"))
    }
}

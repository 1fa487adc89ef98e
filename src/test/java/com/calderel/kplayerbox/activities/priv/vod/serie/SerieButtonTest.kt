/*
 * Keeps a controller on the series 202 screen. Between steps it writes a history row and takes the
 * activity through pause, stop, restart and resume, so the screen rebuilds its buttons from the
 * new history. Each step reads the button titles, or clicks a button by title and returns the
 * episode id and playbackPosition from the intent that click started.
 */
package com.calderel.kplayerbox.activities.priv.vod.serie

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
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

/**
 * The main button follows the last watched episode: "Assistir" from the first, "Continuar S1: Ep. 2" at its
 * position (and "Assistir do início"), the next episode after a finished one, the first again after the last.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class SerieButtonTest {

    @Test
    fun mainButtonFollowsTheLastWatchedEpisode() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(SerieActivity::class.java, Intent(app, SerieActivity::class.java).putExtra("serie", 202)).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.serie_list_button)
        // Idles first so the rebuilt buttons are laid out.
        fun buttons(): List<View> = TestSupport.idleFor(20).let { (0 until list.childCount).map { list.getChildAt(it) } }
        fun titles() = buttons().map { it.findViewById<TextView>(R.id.btn_vod_title).text.toString() }
        fun play(title: String): Pair<Int, Any?> {
            // first throws when no button has that title, so each play call also checks the title.
            buttons().first { it.findViewById<TextView>(R.id.btn_vod_title).text == title }.performClick()
            val extras = TestSupport.nextStarted()!!.extras!!
            return (extras.getSerializable("episode") as SerieEpisode).id to extras.getSerializable("playbackPosition")
        }
        var date = System.currentTimeMillis()
        // Each call moves the date 1000 on, so every write is newer than the one before; the
        // position stored is 40 times the progress.
        fun watched(episode: Int, number: Int, progress: Int) {
            date += 1000
            val history = StreamHistory(episode, 202, 1, date, date, progress, 40L * progress, 1, number, "EPISODE")
            // The same episode is written twice in this test, so an existing row is updated rather
            // than inserted again.
            StreamHistoryDAOImpl().run { if (find(episode, 1) == null) insert(history) else update(history) }
            controller.pause().stop().restart().resume()
        }

        assertEquals(listOf("Assistir", "Episódios", "Adicionar a minha lista"), titles())
        assertEquals(2005 to 0L, play("Assistir"))

        watched(2006, 2, 40)
        assertEquals(listOf("Continuar S1: Ep. 2", "Assistir do início", "Episódios", "Adicionar a minha lista"), titles())
        assertEquals(40, buttons()[0].findViewById<ProgressBar>(R.id.pg_vod).progress)
        // Progress 40 gives the stored position 40 × 40 = 1600.
        assertEquals(2006 to 1600L, play("Continuar S1: Ep. 2"))
        assertEquals(2006 to 0L, play("Assistir do início"))

        watched(2006, 2, 100)
        // With episode 2 finished, the main button moves to episode 3.
        assertEquals(2007 to 0L, play("Assistir S1: Ep. 3"))

        watched(2007, 3, 100)
        // Finishing episode 3, the last one here, brings back the plain "Assistir" on the first
        // episode.
        assertEquals(2005 to 0L, play("Assistir"))

        watched(2005, 1, 0)
        // A newer row at progress 0 makes the first episode the last watched, with no "Continuar"
        // button, and it plays from 0.
        assertEquals(2005 to 0L, play("Assistir S1: Ep. 1"))
    }
}

/*
 * Toggles the favourite of movie 101 for profile 1 four times: twice with the test server up and
 * twice after stopping it. Each toggle clicks the button by its current label, then checks the new
 * label, whether the local favourite row exists, and the toast. So the button and the local
 * database must change even when the server call fails, and only the message differs.
 */
package com.calderel.kplayerbox.activities.priv.vod.movie

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.core.db.dao.stream.favorite.StreamFavoriteDAOImpl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** "Adicionar a minha lista" / "Remover da minha lista": the local favourite and the button follow, with the server and without it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class MovieFavouriteTest {

    @Test
    fun favouriteTogglesLocallyAndOnTheServerAndLocallyWhenTheServerIsDown() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val screen = TestSupport.start(MovieActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MovieActivity::class.java).putExtra("movie", 101))
        // the server's favourite is merged on first open
        TestSupport.waitUntil { titles(screen) == listOf("Assistir", "Remover da minha lista") }

        // ShadowToast.reset clears earlier toasts, so any count above zero is this toggle's toast.
        // The toast is waited for, while the label and the local row are checked at once.
        fun toggle(from: String, to: String, toast: String, local: Boolean) {
            ShadowToast.reset()
            buttons(screen).first { it.findViewById<TextView>(R.id.btn_vod_title).text == from }.performClick()
            assertEquals(listOf("Assistir", to), titles(screen))
            assertEquals(local, StreamFavoriteDAOImpl().find(101, 1) != null)
            TestSupport.waitUntil { ShadowToast.shownToastCount() > 0 }
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        toggle("Remover da minha lista", "Adicionar a minha lista", "Favorito removido com sucesso", false)
        toggle("Adicionar a minha lista", "Remover da minha lista", "Favorito adicionado com sucesso", true)

        // With the server stopped, removal still deletes the local row and adding still inserts
        // one; only the toasts change.
        TestSupport.server().stop()
        toggle("Remover da minha lista", "Adicionar a minha lista", "Favorito não removido", false)
        toggle("Adicionar a minha lista", "Remover da minha lista", "Favorito adicionado não sincronizado", true)
    }

    /**
     * Idles 20 ms so a changed button list is laid out before its children are read.
     */
    private fun buttons(screen: Activity): List<View> {
        TestSupport.idleFor(20)
        val list = screen.findViewById<RecyclerView>(R.id.movie_list_button)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun titles(screen: Activity) = buttons(screen).map { it.findViewById<TextView>(R.id.btn_vod_title).text.toString() }
}

/*
 * Checks that the dashboard's info banner follows the account behind whatever token is stored when
 * the screen resumes. Each step stores a token the stub server issues for a login, pauses and
 * resumes the same activity, and polls until the banner's text or visibility matches. A token the
 * server rejects must produce an error toast instead.
 */
package com.calderel.kplayerbox.activities.priv.dashboard

import android.view.View
import android.widget.TextView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.prefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardBannerTest {

    @Test
    fun bannerFollowsTheAccountStateOnEachResume() {
        val server = TestSupport.server()
        // The token is stored before the activity is built, so the first resume already reads the
        // teste account.
        prefs.setPref("TOKEN", server.issueToken("teste"))
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val banner = controller.get().findViewById<TextView>(R.id.dashboard_lbl_info)
        TestSupport.waitUntil { banner.visibility == View.VISIBLE && banner.text.toString() == "ACESSO TESTE" }

        for ((login, text) in listOf("vencido" to "ACESSO VENCIDO", "bloqueado" to "ACESSO BLOQUEADO")) {
            prefs.setPref("TOKEN", server.issueToken(login))
            // A pause followed by a resume triggers the refresh. The same banner view keeps its
            // old text until the answer arrives, so the check polls rather than asserting at once.
            controller.pause().resume()
            TestSupport.waitUntil { banner.visibility == View.VISIBLE && banner.text.toString() == text }
        }
        // An active, paid account hides it.
        prefs.setPref("TOKEN", server.issueToken("cliente"))
        controller.pause().resume()
        TestSupport.waitUntil { banner.visibility == View.GONE }
        // A session the server no longer takes: the account refresh says so.
        prefs.setPref("TOKEN", "expirado")
        controller.pause().resume()
        TestSupport.waitUntil { ShadowToast.showedToast("Erro ao atualizar dados da conta") }
    }
}

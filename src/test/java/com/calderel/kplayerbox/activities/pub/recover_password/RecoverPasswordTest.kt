/*
 * Drives the recover-password screen from end to end under Robolectric. It reaches the screen
 * through the login screen's forgot-password label, submits two addresses and reads each answer
 * from the latest toast. It then puts a server that answers only 503 on the same port and follows
 * the back label to login. All steps share one recover activity and must run in this order,
 * because the outage replaces the server that the first two answers came from. The local ask
 * helper counts the toasts before each click, so its wait ends only on a new toast, even when that
 * toast repeats an earlier text.
 */
package com.calderel.kplayerbox.activities.pub.recover_password

import android.view.View
import android.widget.EditText
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.pub.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class RecoverPasswordTest {

    @Test
    fun accountEmailGetsTheServerMessageOtherAddressItsErrorAndBackReturnsToLogin() {
        TestSupport.server()
        val login = TestSupport.start(LoginActivity::class.java)
        login.findViewById<View>(R.id.login_lbl_forgot_password).performClick()
        val recover = TestSupport.start(RecoverPasswordActivity::class.java, TestSupport.waitForStarted(RecoverPasswordActivity::class.java))
        fun ask(email: String): String {
            val shown = ShadowToast.shownToastCount()
            recover.findViewById<EditText>(R.id.recover_password_edt_email).setText(email)
            recover.findViewById<View>(R.id.recover_password_btn_recover).performClick()
            TestSupport.waitUntil { ShadowToast.shownToastCount() > shown }
            return ShadowToast.getTextOfLatestToast()
        }

        // The two expected texts are the ones StubApiServer gives for POST password_recovery, for
        // a matching address and for an address that does not match.
        assertEquals("Enviamos as instruções para redefinir a senha para cliente@kplayerbox.example", ask("cliente@kplayerbox.example"))
        assertEquals("E-mail não encontrado", ask("outro@example.com"))

        // The service unavailable: an HTTP error status with no body ends the wait with a message.
        val port = TestSupport.server().port
        TestSupport.server().stop()
        // The server binds the same loopback port, so the activity still reaches this address. The
        // old server must be stopped first, or the bind fails because the port is in use.
        val down = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        down.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        down.start()
        assertEquals("Erro, entre em contato com o suporte", ask("cliente@kplayerbox.example"))
        // After the failure the progress bar must be hidden again, not left showing.
        assertEquals(View.INVISIBLE, recover.findViewById<View>(R.id.pBar).visibility)
        down.stop(0)

        recover.findViewById<View>(R.id.recover_password_lbl_back).performClick()
        TestSupport.waitForStarted(LoginActivity::class.java)
        assertTrue(recover.isFinishing)
    }
}

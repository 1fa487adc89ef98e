/*
 * Checks the chooser's add button. It is hidden while the account has four profiles and stays
 * hidden after a pause and resume. It shows again once a profile is removed on the server and the
 * chooser reloads on resume.
 */
package com.calderel.kplayerbox.activities.priv.profile

import android.view.View
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class ProfileLimitTest {

    @Test
    fun addingIsOfferedWhileTheAccountHasFewerThanFourProfiles() {
        val route = signInCliente()
        // Sign-in brings two profiles; these two PUTs bring the account to four.
        clienteApi("PUT", "profile", """{"name":"Visitante","id_image":7}""")
        val guest = clienteApi("PUT", "profile", """{"name":"Convidado","id_image":8}""")["id_profile"].asInt()
        val screen = Robolectric.buildActivity(ProfileActivity::class.java, route).setup()
        val add = screen.get().findViewById<View>(R.id.profile_btn_extra)

        TestSupport.waitUntil { cards(screen.get()).size == 4 }
        assertEquals(View.GONE, add.visibility)
        screen.pause().resume()
        // Gives any refresh started by the resume about half a second to finish before the count
        // is checked again.
        repeat(25) { TestSupport.idleFor(20); Thread.sleep(20) }
        assertEquals(4, cards(screen.get()).size)
        assertEquals(View.GONE, add.visibility)

        // The removal happens on the server only; the chooser learns of it on the next resume.
        clienteApi("DELETE", "profile/$guest")
        screen.pause().resume()
        TestSupport.waitUntil { cards(screen.get()).size == 3 }
        assertEquals(View.VISIBLE, add.visibility)
    }
}

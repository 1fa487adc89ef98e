/*
 * Covers adding, renaming and deleting a profile through the profile form, checking both the local
 * table and the server. The type helper presses on-screen keyboard buttons found by an id named
 * after each character, and nameOf reads the name field. saved opens the form, runs the action and
 * waits until the form finishes, so each server check runs after that form has closed.
 */
package com.calderel.kplayerbox.activities.priv.profile.account

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.profile.ProfileActivity
import com.calderel.kplayerbox.activities.priv.profile.cards
import com.calderel.kplayerbox.activities.priv.profile.serverProfiles
import com.calderel.kplayerbox.activities.priv.profile.signInCliente
import com.calderel.kplayerbox.activities.priv.profile.synced
import com.calderel.kplayerbox.core.db.dao.profile.ProfileDAOImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Presses the on-screen keyboard's keys; '<' is backspace. */
internal fun type(activity: Activity, keys: String) = keys.forEach {
    // Any character other than '<' must have a matching keyboard_btn_ id; a character with no such
    // button fails the test when it is clicked.
    val id = if (it == '<') R.id.keyboard_btn_backspace
    else activity.resources.getIdentifier("keyboard_btn_$it", "id", activity.packageName)
    activity.findViewById<View>(id).performClick()
}

internal fun nameOf(activity: Activity) = activity.findViewById<EditText>(R.id.profile_insert_name).text.toString()

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class ProfileAccountTest {

    // Waiting on isFinishing makes each later check run only after the form has closed itself
    // following save or delete.
    private fun saved(open: Intent, action: (ProfileAccountActivity) -> Unit) {
        val screen = TestSupport.start(ProfileAccountActivity::class.java, open)
        action(screen)
        TestSupport.waitUntil { screen.isFinishing }
    }

    @Test
    fun aProfileIsAddedRenamedAndDeletedHereAndOnTheServer() {
        val chooser = Robolectric.buildActivity(ProfileActivity::class.java, signInCliente()).setup()
        TestSupport.waitUntil { synced(chooser.get()) }
        val dao = ProfileDAOImpl()

        chooser.get().findViewById<View>(R.id.profile_btn_extra).performClick()
        val add = TestSupport.nextStarted()!!
        assertEquals(ProfileAccountActivity::class.java.name, add.component!!.className)
        // No profile extra marks the form as adding rather than editing.
        assertFalse(add.hasExtra("profile"))
        saved(add) {
            type(it, "ana")
            it.findViewById<View>(R.id.profile_insert_btn_ok).performClick()
        }
        // The id the server assigned must be the one stored locally.
        val id = serverProfiles().getValue("ana")["id_profile"].asInt()
        assertEquals(id, dao.findByName("ana")!!.idProfile)

        // A pause and resume make the chooser reload, so the new profile's card appears.
        chooser.pause().resume()
        TestSupport.waitUntil { "ana" in cards(chooser.get()) }
        cards(chooser.get()).getValue("ana").findViewById<View>(R.id.card_profile_btn_edit).performClick()
        val edit = TestSupport.nextStarted()!!
        // The edit intent carries the profile's id, not a profile object.
        assertEquals(id, edit.getSerializableExtra("profile"))
        saved(edit) {
            assertEquals("ana", nameOf(it))
            // Three backspaces clear the three-letter name before the new one is typed.
            type(it, "<<<bia")
            it.findViewById<View>(R.id.profile_insert_btn_ok).performClick()
        }
        assertEquals("bia", dao.find(id)!!.name)
        assertEquals(setOf("Carlos", "Infantil", "bia"), serverProfiles().keys)

        // The same edit intent reopens the form, now for the renamed profile, and confirms its
        // deletion.
        saved(edit) {
            it.findViewById<View>(R.id.profile_insert_btn_delete).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        assertEquals("Perfil removido com sucesso", ShadowToast.getTextOfLatestToast())
        assertNull(dao.find(id))
        assertEquals(setOf("Carlos", "Infantil"), serverProfiles().keys)
    }
}

/*
 * Tests picking a profile picture from start to finish. From the profile chooser it opens the
 * account editor, then starts the image picker from the exact intent the editor asked for, so the
 * picker reads the editor's extras. It clicks a picture in one album and feeds the picker's result
 * back to the editor by hand with receiveResult, because each activity here is started on its own.
 * The last checks read both the local database and the test server's profiles, so both sides of
 * the save are covered.
 */
package com.calderel.kplayerbox.activities.priv.profile.image

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.VerticalGridView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.profile.ProfileActivity
import com.calderel.kplayerbox.activities.priv.profile.account.ProfileAccountActivity
import com.calderel.kplayerbox.activities.priv.profile.cards
import com.calderel.kplayerbox.activities.priv.profile.serverProfiles
import com.calderel.kplayerbox.activities.priv.profile.signInCliente
import com.calderel.kplayerbox.activities.priv.profile.synced
import com.calderel.kplayerbox.core.db.dao.profile.ProfileDAOImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class ProfileImageTest {

    @Test
    fun aPictureChosenFromTheServersAlbumsIsShownAndSavedWithTheProfile() {
        val chooser = TestSupport.start(ProfileActivity::class.java, signInCliente())
        // The profile cards exist only after the chooser has synced, so a click before this would
        // find no card.
        TestSupport.waitUntil { synced(chooser) }
        cards(chooser).getValue("Carlos").findViewById<View>(R.id.card_profile_btn_edit).performClick()
        val account = TestSupport.start(ProfileAccountActivity::class.java, TestSupport.nextStarted())
        val picture = account.findViewById<ImageView>(R.id.profile_insert_img)
        TestSupport.waitUntil { picture.drawable != null }
        // The first drawable is kept so the later wait can tell the chosen picture from the one
        // loaded at start; a plain non-null check would pass at once.
        val shown = picture.drawable

        picture.performClick()
        val pick = shadowOf(account).nextStartedActivityForResult
        val picker = TestSupport.start(ProfileImageActivity::class.java, pick.intent)
        assertEquals("Carlos", picker.findViewById<TextView>(R.id.profile_image_lbl_name).text.toString())
        val albums = picker.findViewById<VerticalGridView>(R.id.profile_image_album_list)
        // The server's data gives two albums, and their order in the grid is not assumed, so the
        // wanted album is found by its label.
        TestSupport.waitUntil { albums.childCount == 2 }
        val animals = (0 until 2).map { albums.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.profile_image_album_name).text == "Animais" }
        // Adapter position 1 is the album's second picture; the checks at the end expect it to
        // carry image id 6.
        val image = animals.findViewById<HorizontalGridView>(R.id.profile_image_album_images)
            .findViewHolderForAdapterPosition(1)!!.itemView
        TestSupport.assertOnScreen(image)
        image.performClick()
        // A single click on a picture ends the picker with RESULT_OK; there is no confirm step.
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)

        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        // The comparison is by identity (!==) with the old drawable, which proves a new drawable
        // was set and not just any drawable.
        TestSupport.waitUntil { picture.drawable.let { it != null && it !== shown } }
        account.findViewById<View>(R.id.profile_insert_btn_ok).performClick()
        TestSupport.waitUntil { account.isFinishing }
        // Profile id 1 is the edited profile. Its saved image id, its avatar URL suffix and the
        // server's id_image must all agree on 6.
        val carlos = ProfileDAOImpl().find(1)!!
        assertEquals(6, carlos.idImage)
        assertTrue(carlos.imageUrl!!.endsWith("/img/avatar/6.png"))
        assertEquals(6, serverProfiles().getValue("Carlos")["id_image"].asInt())
    }
}

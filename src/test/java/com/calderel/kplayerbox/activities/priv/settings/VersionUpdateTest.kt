/*
 * Checks the manual update on the version panel. The first click asks for permission to write
 * external storage. Once the grant is delivered, the panel reads the update feed from the test
 * server and offers version 2.2 over the installed 2.1. After the installed version name is raised
 * to 2.2, the same click shows only an up-to-date toast and opens no dialog.
 */
package com.calderel.kplayerbox.activities.priv.settings

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Environment
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class VersionUpdateTest {

    @Test
    fun versionPanelAsksThePermissionThenOffersOnlyANewerVersion() {
        TestSupport.server()
        val app = RuntimeEnvironment.getApplication()
        // External storage is marked mounted before the panel is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val screen = SettingsScreen(TestSupport.start(SettingsActivity::class.java))
        val panel = screen.open(R.id.settings_btn_version_info)

        // No storage permission yet: the panel asks for it and checks the feed once it is granted.
        screen.click(panel, "APP_UPDATE_MANUAL_BUTTON")
        val request = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The grant is delivered by hand with the activity's own request code and permissions;
        // this is what lets the panel go on to read the feed.
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The feed's 2.2 is newer than the installed 2.1.
        TestSupport.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Versão: 2.2"))
        // The negative button declines the offer, and the 100 ms idle lets the dialog close.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSupport.idleFor(100)

        // With 2.2 installed the panel says the app is up to date and offers nothing.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.2"
        val toasts = ShadowToast.shownToastCount()
        screen.click(panel, "APP_UPDATE_MANUAL_BUTTON")
        TestSupport.waitUntil { ShadowToast.shownToastCount() > toasts }
        assertEquals("A aplicação está atualizada!", ShadowToast.getTextOfLatestToast())
        // The latest dialog is still the declined offer, which proves no new dialog opened.
        assertSame(offer, ShadowDialog.getLatestDialog())
    }
}

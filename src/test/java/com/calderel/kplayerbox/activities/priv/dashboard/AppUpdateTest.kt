package com.calderel.kplayerbox.activities.priv.dashboard

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Environment
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {

    /** Answers the update dialog with "Atualizar" and waits for the download; returns the screen started after it. */
    private fun acceptUpdate(): Intent? {
        TestSupport.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Versão: 2.2"))
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idleFor(100)
        val progress = ShadowDialog.getLatestDialog()
        val bar = progress.findViewById<ProgressBar>(R.id.downloadDialogProgressbar)
        TestSupport.waitUntil { !progress.isShowing }
        assertEquals(100, bar.progress)
        return TestSupport.nextStarted()
    }

    @Test
    fun dashboardOffersTheUpdateAndInstallsOnlyAnApkWithTheAppsSignature() {
        TestSupport.signIn()
        TestSupport.useProfile(1)
        val app = RuntimeEnvironment.getApplication()
        val packages = shadowOf(app.packageManager)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Without the storage permission the dashboard asks for it; once denied, coming back does not ask again.
        val asking = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val asked = shadowOf(asking.get()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        asking.pause()
        asking.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        asking.resume()
        assertSame(asked, shadowOf(asking.get()).lastRequestedPermission)
        asking.pause().stop().destroy()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, TestSupport.nextStarted()!!.action)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // This host cannot read an APK's signatures (the platform's v1 reader needs StrictJarFile's natives): the
        // download's path is given what a device reads from the served APK, its package and its signer.
        val served = File("stubs/api/kplayerbox-update.apk")
        val signer = Signature(KeyStore.getInstance(File("stubs/api/test-update.jks"), "android".toCharArray()).getCertificate("test").encoded)
        val download = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "kupdate.apk")
        packages.setPackageArchiveInfo(download.path,
            app.packageManager.getPackageArchiveInfo(served.path, 0)!!.apply { signatures = arrayOf(signer) })
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()

        // The installed app is not signed with the update's key: the download is refused.
        assertNull(acceptUpdate())
        assertTrue(ShadowToast.showedToast("Falha na verificação da atualização"))

        // Signed with it, as a device would have the app: the installer opens the downloaded APK.
        packages.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signer)
        controller.pause().resume()
        val install = acceptUpdate()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(FileProvider.getUriForFile(app, "com.calderel.kplayerbox.provider", download), install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(served.readBytes(), download.readBytes())
    }
}

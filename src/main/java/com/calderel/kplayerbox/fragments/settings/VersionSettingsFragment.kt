/*
 * Shows version details and lets the user start an app update check. A click on the update entry
 * goes through checkAppUpdate, which needs mounted external storage and the write-storage
 * permission. If the permission is missing, it is requested, and the check resumes in
 * onRequestPermissionsResult. The check runs through the UpdateApp helper built in onAttach, with
 * this fragment as its listener, so the outcome arrives in onSuccess or onFailed.
 */
package com.calderel.kplayerbox.fragments.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.github.javiersantos.appupdater.AppUpdaterUtils
import com.github.javiersantos.appupdater.enums.AppUpdaterError
import com.github.javiersantos.appupdater.objects.Update
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.api.UpdateApp

class VersionSettingsFragment : PreferenceFragmentCompat(), AppUpdaterUtils.UpdateListener {

    val TAG = "VersionSettingsFragment"
    /**
     * Built in onAttach, which runs before onCreatePreferences, so it exists before the click
     * handler can fire.
     */
    private lateinit var updater: UpdateApp
    /**
     * Ties the permission prompt to the answer handled in onRequestPermissionsResult; any value
     * works if both sides use the same one.
     */
    private val REQUEST_WRITE_EXTERNAL_STORAGE_PERSONAL_CODE = 1

    override fun onAttach(context: Context) {
        super.onAttach(context)
        updater = UpdateApp(context)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "com.calderel.kplayerbox.prefs"
        addPreferencesFromResource(R.xml.preferences_version)

        // App version
        var appVersion = findPreference<Preference>("APP_VERSION")
        // Player exo version
        var playerExoVersion = findPreference<Preference>("PLAYER_EXO_VERSION")
        // Player vlc version
        var playerVlcVersion = findPreference<Preference>("PLAYER_VLC_VERSION")

        // These version texts are fixed strings, not read from the installed build, so they change
        // only when edited here.
        appVersion?.summary = "2.1"
        playerExoVersion?.summary = "2.11.4"
        playerVlcVersion?.summary = "3.0.0"


        // When preference is clicked we check for an app update
        val preferenUpdate = findPreference<Preference>("APP_UPDATE_MANUAL_BUTTON")!!
        preferenUpdate.onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
            checkAppUpdate()
            true
        }
    }



    /***********************************************************************************************
     * UPDATE APP - ACIONADO POR ESTA FRAGMENTO
     **********************************************************************************************/

    private fun checkAppUpdate() {// verificando se tem permissao de gravacao do arquivo no dispositivo
        // If storage is not mounted, the method returns without doing anything and shows no
        // message.
        if (isExternalStorageWritable) {
            if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                updater.checkUpdate(this)
            else
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_WRITE_EXTERNAL_STORAGE_PERSONAL_CODE
                )
        }
    }



    /**
     * True only when the state is exactly MEDIA_MOUNTED, so a read-only mount gives false.
     */
    private val isExternalStorageWritable: Boolean
        get() {
            val state = Environment.getExternalStorageState()
            return if (Environment.MEDIA_MOUNTED == state) {
                Log.d(TAG, "SD CARD WRITABLE")
                true
            } else false
        }

    private fun checkPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context!!,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is checked because one permission was asked for. A denial or an
        // empty result from a cancelled prompt leaves the check undone, with no feedback.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERSONAL_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            updater.checkUpdate(this)
    }

    override fun onSuccess(update: Update, isUpdateAvailable: Boolean) {
        if (isUpdateAvailable) {
            updater.showUpdateDialog(update)
        } else {
            Toast.makeText(context, "A aplicação está atualizada!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The error value is not inspected, so every failure gets the same log line and toast.
     */
    override fun onFailed(error: AppUpdaterError) {
        Log.d("AppUpdater Error", "Something went wrong")
        Toast.makeText(
            context,
            "Não foi possivel verificar atualizações para o app",
            Toast.LENGTH_LONG
        ).show()
    }
}

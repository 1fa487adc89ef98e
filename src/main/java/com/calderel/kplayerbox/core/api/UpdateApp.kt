/*
 * Checks for a newer app version against an XML feed at the API base URL and reports the outcome
 * to the caller's listener. The caller can then show a dialog with the version and release notes.
 * Confirming starts a DownloadTask that fetches the APK from the update's URL and launches the
 * installer.
 */
package com.calderel.kplayerbox.core.api

import android.content.Context
import android.util.Log

import com.github.javiersantos.appupdater.AppUpdaterUtils
import com.github.javiersantos.appupdater.enums.UpdateFrom
import com.github.javiersantos.appupdater.objects.Update
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.mainContext

class UpdateApp(private val context: Context) {
    private val TAG = "UpdateApp"
    private val BASE_URL = mainContext.getString(R.string.api_base_url)

    fun checkUpdate(result: AppUpdaterUtils.UpdateListener) {
        Log.d(TAG, "Checking for updates...")
        // Built with mainContext, while the dialog and the download use the constructor's context.
        val mAppUpdaterUtils = AppUpdaterUtils(mainContext)
                .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
                .setUpdateFrom(UpdateFrom.XML)
                .setUpdateXML(BASE_URL + "app/box/update")
                .withListener(result)

        mAppUpdaterUtils.start()
    }

    fun showUpdateDialog(update: Update) {
        // For example, version "2.1" with notes "Fixes" gives the version line, a dashed separator
        // line, a blank line and then "Fixes".
        val message = String.format("Versão: %s \r\n ----------------------- \r\n\r\n%s", update.latestVersion, update.releaseNotes)
        // setCancelable(false) means the dialog can only be closed with one of its two buttons.
        MaterialAlertDialogBuilder(context)
                .setTitle("Atualização disponível!")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Atualizar") { dialog, which ->
                    val downloadUrl = update.urlToDownload.toString()
                    downloadAppUpdate(downloadUrl)
                }
                .setNegativeButton("Cancelar") { dialog, which ->
                    dialog.cancel()
                }
                .show()

    }

    fun downloadAppUpdate(url: String) {
        // A new task is created on each call because an AsyncTask instance can only be executed
        // once.
        DownloadTask(context).execute(url)
    }
}

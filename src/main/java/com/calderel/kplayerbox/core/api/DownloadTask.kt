/*
 * Downloads a file from a URL on a background thread into the app's external Downloads folder and
 * shows a progress dialog while it runs. If the saved APK has this app's package name and
 * signatures, it is handed to the system installer. onPreExecute runs on the UI thread and creates
 * the dialog and a one-minute partial wake lock. doInBackground streams the response body to disk
 * and reports a percentage through publishProgress, which reaches onProgressUpdate. onPostExecute
 * dismisses the dialog, releases the lock, and then either shows the error string or calls
 * installApk. The dialog and lock fields are used with !! in the later callbacks, so those
 * callbacks rely on onPreExecute having run first.
 */
package com.calderel.kplayerbox.core.api

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.util.Log
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.FileProvider

import com.calderel.kplayerbox.R

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Type parameters: params[0] is the download URL, progress is a whole percentage, and the String
 * result is null on success or an error message on failure.
 */
class DownloadTask(private val context: Context) : AsyncTask<String, Int, String>() {

    private val TAG = "DownloadTask"
    private var dialog: Dialog? = null
    private var mWakeLock: PowerManager.WakeLock? = null

    /**
     * Returns null after the whole body is written, and also when cancelled mid-download; returns
     * a message for a non-200 status or any exception.
     */
    override fun doInBackground(vararg params: String): String? {
        var input: InputStream? = null
        var output: OutputStream? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(params[0])
            connection = url.openConnection() as HttpURLConnection
            connection.connect()

            // Expect HTTP 200 OK
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                // The finally block still runs on this early return and disconnects.
                return "Server returned HTTP " + connection.responseCode + " " + connection.responseMessage
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            val fileLength = connection.contentLength

            // download the file
            input = connection.inputStream
            val externalStorageDir = File(Environment.getExternalStorageDirectory().path)
            if (!externalStorageDir.isDirectory) {
                externalStorageDir.mkdirs()
            }

            // installApk rebuilds this same path, so both must use the same directory and
            // FILE_NAME for the install step to find the download.
            val appdir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/"
            val filename = appdir + FILE_NAME

            val outputFile = File(filename)
            // Any earlier download under the same name is removed before the new one is written.
            if (outputFile.exists()) {
                outputFile.delete()
            }
            output = FileOutputStream(outputFile)

            // count is the number of bytes actually filled by each read, and -1 marks end of
            // stream, so only data[0, count) is written.
            val data = ByteArray(4096)
            var total: Long = 0
            var count = input.read(data)
            while (count != -1) {
                // stop if the task was cancelled
                if (isCancelled) {
                    input.close()
                    // Returning null here leaves a partial file on disk; finally still closes the
                    // output stream.
                    return null
                }
                total += count.toLong()
                // publishing the progress....  
                if (fileLength > 0) { // only if total length is known  
                    // The multiplication is done in Long before dividing, e.g. 1,536,000 of
                    // 3,072,000 bytes gives 153,600,000 / 3,072,000 = 50.
                    publishProgress((total * 100 / fileLength).toInt())
                }
                output.write(data, 0, count)
                count = input.read(data)
            }
        } catch (e: Exception) {
            Log.d(TAG, "ERROR(doInBackground): " + e.message)
            // The exception text becomes the result, so onPostExecute shows it to the user in a
            // toast.
            return e.toString()
        } finally {
            // Runs on every exit path, including the cancellation and non-200 returns.
            output?.close()
            input?.close()

            connection?.disconnect()
        }
        return null
    }

    override fun onPreExecute() {
        super.onPreExecute()

        // Created here on the UI thread; onProgressUpdate and onPostExecute look up and dismiss
        // this same instance.
        dialog = Dialog(context)

        // Set layout for dialog
        val view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_download, null)
        dialog!!.setContentView(view)
        dialog!!.setCancelable(true)

        // Set background transparent
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download  
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, javaClass.name)
        // The lock releases itself after 60 seconds, so a longer download can continue without it;
        // onPostExecute checks isHeld before releasing for that reason.
        mWakeLock!!.acquire(60 * 1000L /*1 minute*/)

        dialog!!.show()
    }

    override fun onProgressUpdate(vararg progress: Int?) {
        super.onProgressUpdate(*progress)

        // if we get here, length is known, now set indeterminate to false  
        val progressBar = dialog!!.findViewById<ProgressBar>(R.id.downloadDialogProgressbar)
        // Progress is only published when the length is known, so the first update switches the
        // bar from indeterminate to a 0–100 scale.
        progressBar.isIndeterminate = false
        progressBar.max = 100
        progressBar.progress = progress[0]!!
    }

    override fun onPostExecute(result: String?) {
        dialog!!.dismiss()
        if (mWakeLock!!.isHeld) {
            mWakeLock!!.release()
        }

        // A null result means the download completed, so only then is the install attempted.
        if (result != null) {
            Log.d(TAG, "Falha no download da atualização: $result")
            Toast.makeText(context, "Falha no download da atualização: $result", Toast.LENGTH_LONG).show()
        } else {
            installApk()
        }
    }

    /**
     * Checks the downloaded file and opens the system installer on it; a mismatched file is
     * deleted so it cannot be installed later.
     */
    private fun installApk() {
        val appdir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/"
        val filename = appdir + FILE_NAME
        val file = File(filename)
        if (file.exists()) {
            if (!hasMatchingSignature(file)) {
                file.delete()
                Log.d(TAG, "Falha na verificação da atualização")
                Toast.makeText(context, "Falha na verificação da atualização", Toast.LENGTH_LONG).show()
                return
            }
            val authority = "com.calderel.kplayerbox.provider"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.d(TAG, "NEW")
                val apkUri = FileProvider.getUriForFile(
                        context, authority, File(filename)
                )
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                intent.data = apkUri
                context.startActivity(intent)
            } else {
                // Before N, a plain file URI with the APK MIME type is passed to the installer.
                Log.d(TAG, "OLD")
                var intent = Intent(Intent.ACTION_VIEW)
                intent = intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent = intent.setDataAndType(Uri.fromFile(file), MIME_TYPE)
                context.startActivity(intent)
            }
        } else {
            Toast.makeText(context, "File not exists", Toast.LENGTH_SHORT).show()
        }
    }

    @Suppress("DEPRECATION")
    private fun hasMatchingSignature(file: File): Boolean {
        return try {
            val pm = context.packageManager
            val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES) ?: return false
            if (archive.packageName != context.packageName) return false
            val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val archiveSigs = archive.signatures ?: return false
            val installedSigs = installed.signatures ?: return false
            archiveSigs.isNotEmpty() && archiveSigs.toSet() == installedSigs.toSet()
        } catch (e: Exception) {
            Log.d(TAG, "ERROR(hasMatchingSignature): " + e.message)
            false
        }
    }

    companion object {
        /**
         * Shared by the download and install steps, so a new download always overwrites the
         * previous update file.
         */
        private const val FILE_NAME = "kupdate.apk"
        private const val FILE_BASE_PATH = "file://"
        private const val MIME_TYPE = "application/vnd.android.package-archive"
        private const val PROVIDER_PATH = ".provider"
        private const val APP_INSTALL_PATH = "\"application/vnd.android.package-archive\""
    }
}

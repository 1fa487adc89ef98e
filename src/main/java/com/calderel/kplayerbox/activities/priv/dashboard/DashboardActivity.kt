/*
 * Main menu screen that sends clicks and number keys 1 to 4 to the live, movies, series, search,
 * settings and profile screens. Each resume refreshes the account status label and the profile
 * button image, and sets up a connectivity check. When their settings allow, it also starts an app
 * update check and a timed guide refresh. The update path has an order: the storage permission is
 * checked or requested first, and the request's result either starts the check or turns it off.
 * The updater then reports back through onSuccess and onFailed. A progress bar shown when leaving
 * for another screen is hidden again at the end of onResume.
 */
package com.calderel.kplayerbox.activities.priv.dashboard

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.github.javiersantos.appupdater.AppUpdaterUtils
import com.github.javiersantos.appupdater.enums.AppUpdaterError
import com.github.javiersantos.appupdater.objects.Update
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.prefs
import com.calderel.kplayerbox.activities.priv.player.live.LivePlayerActivity
import com.calderel.kplayerbox.activities.priv.profile.ProfileActivity
import com.calderel.kplayerbox.activities.priv.search.SearchActivity
import com.calderel.kplayerbox.activities.priv.settings.SettingsActivity
import com.calderel.kplayerbox.activities.priv.vod.movies.MoviesActivity
import com.calderel.kplayerbox.activities.priv.vod.series.SeriesActivity
import com.calderel.kplayerbox.core.api.UpdateApp
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.dao.profile.ProfileDAOImpl
import com.calderel.kplayerbox.core.helper.ServiceHelper
import com.calderel.kplayerbox.core.util.InternetCheck
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_dashboard2.*

class DashboardActivity : AppCompatActivity(), AppUpdaterUtils.UpdateListener {
    private val TAG = "DashboardActivity"
    // Request code matched in onRequestPermissionsResult to recognise the storage permission
    // reply.
    private val REQUEST_WRITE_EXTERNAL_STORAGE_PERSONAL_CODE = 1

    // Both flags are overwritten from preferences in onCreate, and these defaults only hold until
    // then; appAutoUpdate can also drop to false after a permission denial.
    private var epgAutoUpdate = true
    private var appAutoUpdate = true

    // Gets this activity, which is also passed as the listener to each checkUpdate call.
    private val updater = UpdateApp(this)



    // id of the active profile
    private var activeProfile: Int = prefs.getPrefInt("PROFILE_ACTIVE")

    // DAO used to look up profiles
    private var profileDAO: ProfileDAOImpl = ProfileDAOImpl()


    // Reads the two auto-update settings and wires each tile and header button to its navigation
    // method; account, profile and update work stays in onResume so it reruns on every return
    // here.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard2)


        // get value from the app settings
        epgAutoUpdate = prefs.getPrefBoolean("EPG_AUTO_UPDATE_STATUS")
        appAutoUpdate = prefs.getPrefBoolean("APP_AUTO_UPDATE_STATUS")

        findViewById<LinearLayout>(R.id.btn_dashboard_live).setOnClickListener {
            showLivePlayerView()
        }

        findViewById<LinearLayout>(R.id.btn_dashboard_movie).setOnClickListener {
            showMoviesView()
        }

        findViewById<LinearLayout>(R.id.btn_dashboard_serie).setOnClickListener {
            showSeriesView()
        }

        findViewById<LinearLayout>(R.id.btn_dashboard_search).setOnClickListener {
            showSearchView()
        }

        findViewById<ImageButton>(R.id.btn_dashboard_config).setOnClickListener {
            showSettingsView()
        }

        findViewById<ImageButton>(R.id.btn_dashboard_profile).setOnClickListener {
            showProfileView()
        }

        Log.d(TAG, "onCreate")
    }

    override fun onResume() {
        super.onResume()

        // Whole seconds, the same scale that setLastEpgUpdateTime stores below and that the guide
        // delta is computed in.
        val now = System.currentTimeMillis()/1000

        // Focus is reset to the live tile on every resume, so directional navigation restarts from
        // there after returning.
        findViewById<LinearLayout>(R.id.btn_dashboard_live).requestFocus()

        // A null account leaves the label as it was.
        ServiceHelper.loadAccountInfo(this) { loadedAccount ->

            if (loadedAccount != null) {

                // The label is shown first, then given text or hidden: an inactive user gets the
                // blocked notice, an inactive contract the expired notice, an active trial the
                // test notice, and an active non-trial contract hides it.
                findViewById<TextView>(R.id.dashboard_lbl_info).visibility = VISIBLE

                if (loadedAccount.user.active) {

                    if (loadedAccount.contract.active) {
                        if (loadedAccount.contract.trial) {
                            findViewById<TextView>(R.id.dashboard_lbl_info).text = "ACESSO TESTE"
                        } else {
                            findViewById<TextView>(R.id.dashboard_lbl_info).visibility = GONE
                        }
                    } else {
                        findViewById<TextView>(R.id.dashboard_lbl_info).text = "ACESSO VENCIDO"
                    }

                } else {

                    findViewById<TextView>(R.id.dashboard_lbl_info).text = "ACESSO BLOQUEADO"

                }

            }

        }

        // find the active profile
        var profile = profileDAO.find(activeProfile)


        // The consumer shows the no-connection toast only when handed false; any other result does
        // nothing.
        val checkInternetConn = InternetCheck(InternetCheck.Consumer { internet ->

            if (internet == false) {
                Toast.makeText(this@DashboardActivity, "Sem conexão com a internet", Toast.LENGTH_LONG).show()
            }
        })


        // An update check needs both the setting on and mounted external storage; without the
        // permission, a request is made and the check waits for onRequestPermissionsResult.
        if (appAutoUpdate && isExternalStorageWritable()) {

            if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                updater.checkUpdate(this)
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        REQUEST_WRITE_EXTERNAL_STORAGE_PERSONAL_CODE
                )
            }

        }

        // Positive once more than the configured interval has passed since the last guide refresh.
        // Example with an interval of 3600: last refresh 1000 and now 4700 give 4700 - 1000 - 3600
        // = 100, so a refresh runs; now 4000 gives -600 and it is skipped.
        var epgUpdateTimeDelta = now - CacheManager.getLastEpgUpdateTime() - resources.getInteger(R.integer.DEFAULT_EPG_AUTO_UPDATE_INTERVAL)

        if (epgAutoUpdate && epgUpdateTimeDelta > 0) {

            // The time is stored before loadEpg is called, so the next resume measures the
            // interval from this attempt.
            CacheManager.setLastEpgUpdateTime(now)

            ServiceHelper.loadEpg(this) // update the electronic program guide
        }

        // If the active profile exists
        if (profile != null) {

            // A missing URL falls back to the bundled default image; fit() makes Picasso wait
            // until the button has been measured before loading.
            if (profile.imageUrl != null) {

                Picasso
                    .get() // -> PICASSO => load the image from the picasso library
                    .load(profile.imageUrl)
                    .fit()
                    .centerInside()
                    .noFade() // -> Molde a imageview com base nas medidas do arquivo de imagem para impedir o streching caso ele não se encaixe nas medidas da layout do celular.
                    .into(findViewById<ImageButton>(R.id.btn_dashboard_profile)) // -> ImageView que irá exibir o icone do perfil

            } else {

                Picasso
                    .get() // -> PICASSO => load the image from the picasso library
                    .load(R.drawable.default_profile_img)
                    .fit()
                    .centerInside()
                    .noFade() // -> Molde a imageview com base nas medidas do arquivo de imagem para impedir o streching caso ele não se encaixe nas medidas da layout do celular.
                    .into(findViewById<ImageButton>(R.id.btn_dashboard_profile)) // -> ImageView que irá exibir o icone do perfil

            }
        }


        // Hides the bar that the navigation methods show before leaving, so it is cleared when the
        // user comes back.
        pBar.visibility = GONE

    }

    // Like the other navigation methods, shows the progress bar and moves focus to the matching
    // tile, which also puts focus there when the screen is opened by a number key.
    private fun showSearchView() {
        pBar.visibility = VISIBLE
        findViewById<LinearLayout>(R.id.btn_dashboard_search).requestFocus()
        startActivity(Intent(this, SearchActivity::class.java))
    }


    private fun showSeriesView() {
        pBar.visibility = VISIBLE
        findViewById<LinearLayout>(R.id.btn_dashboard_serie).requestFocus()
        startActivity(Intent(this, SeriesActivity::class.java))
    }

    private fun showMoviesView() {
        pBar.visibility = VISIBLE
        findViewById<LinearLayout>(R.id.btn_dashboard_movie).requestFocus()
        startActivity(Intent(this, MoviesActivity::class.java))
    }

    private fun showLivePlayerView() {
        pBar.visibility = VISIBLE
        findViewById<LinearLayout>(R.id.btn_dashboard_live).requestFocus()
        startActivity(Intent(this, LivePlayerActivity::class.java))
    }

    private fun showSettingsView() {
        pBar.visibility = VISIBLE
        findViewById<ImageButton>(R.id.btn_dashboard_config).requestFocus()
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    // Unlike the other navigation methods, this one closes this task's activities after starting
    // the profile screen, so back does not return to this dashboard.
    private fun showProfileView() {
        pBar.visibility = VISIBLE
        findViewById<ImageButton>(R.id.btn_dashboard_profile).requestFocus()
        startActivity(Intent(this, ProfileActivity::class.java))
        finishAffinity()
    }

    // Back never leaves directly: only the confirm button closes the task's activities, and the
    // non-cancelable dialog closes only through its buttons.
    override fun onBackPressed() {
        MaterialAlertDialogBuilder(this)
            .setMessage("Você deseja sair do aplicativo?")
            .setCancelable(false)
            .setPositiveButton("SIM") { dialog, _ ->
                dialog.dismiss()
                finishAffinity()
            }
            .setNegativeButton("NÃO", null)
            .show()
    }

    // Keys 1 to 4 from the number row, numeric keypad or gamepad act like the live, movies, series
    // and search tiles and are consumed by returning true; other keys get the default handling.
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when(keyCode) {
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1, KeyEvent.KEYCODE_BUTTON_1 -> {
                showLivePlayerView()
            }
            KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2, KeyEvent.KEYCODE_BUTTON_2 -> {
                showMoviesView()
            }
            KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3, KeyEvent.KEYCODE_BUTTON_3 -> {
                showSeriesView()
            }
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4, KeyEvent.KEYCODE_BUTTON_4 -> {
                showSearchView()
            }
            else -> {
                return super.onKeyUp(keyCode, event)
            }
        }

        return true
    }

    // Only MEDIA_MOUNTED counts as writable; read-only, removed or any other state returns false
    // and skips the update check.
    private fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        if (Environment.MEDIA_MOUNTED == state) {
            Log.d(TAG, "SD CARD WRITABLE")
            return true
        }

        return false
    }

    // True only when the permission is already granted; no request is made here.
    private fun checkPermission(permission: String): Boolean {

        val permissionStatus = ContextCompat.checkSelfPermission(this, permission)

        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            return true
        }

        return false

    }

    // Replies with other request codes are ignored.
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        when(requestCode) {
            REQUEST_WRITE_EXTERNAL_STORAGE_PERSONAL_CODE -> {
                // grantResults can be empty when the request is interrupted, so check its size
                // before indexing. A denial skips the update check silently, and the permission is
                // not asked again on the next resumes of this screen.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updater.checkUpdate(this)
                } else if (grantResults.isNotEmpty()) {
                    appAutoUpdate = false
                }
            }
        }
    }

    // Called by the updater after a successful check; no dialog appears when no update is
    // available.
    override fun onSuccess(update: Update, isUpdateAvailable: Boolean) {
        if (isUpdateAvailable) {
            updater.showUpdateDialog(update)
        }
    }

    // The error value is not used; every failure gives the same log line and toast.
    override fun onFailed(error: AppUpdaterError?) {
        Log.d("AppUpdater Error", "Something went wrong")
        Toast.makeText(this, "Não foi possivel verificar atualizações para o app", Toast.LENGTH_LONG).show()
    }

}

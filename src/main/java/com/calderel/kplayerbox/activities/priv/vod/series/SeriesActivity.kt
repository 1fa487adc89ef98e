/*
 * Shows the series catalogue screen and gates opening a series behind an optional parental-control
 * password. Series and VOD categories come from CacheManager in onCreate, and the screen jumps to
 * login when either is missing or empty. Each onResume builds a fresh SeriesCategoryAdapter with
 * this activity as its SeriesListener. onSerieClick either opens SerieActivity directly or first
 * runs showPasswordConfirmDialog, whose callback decides whether to open it.
 */
package com.calderel.kplayerbox.activities.priv.vod.series

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.priv.vod.serie.SerieActivity
import com.calderel.kplayerbox.activities.pub.login.LoginActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.Serie
import com.calderel.kplayerbox.prefs
import kotlinx.android.synthetic.main.activity_series.*

class SeriesActivity : AppCompatActivity(), SeriesListener {

    val TAG = "SeriesActivity"
    private var series: ArrayList<Serie>? = null
    private var categories: ArrayList<Category>? = null
    private var categoryAdapter: SeriesCategoryAdapter? = null
    // Read once when the activity is constructed and passed to every category adapter built in
    // loadCategoriesList.
    private var activeProfile: Int = prefs.getPrefInt("PROFILE_ACTIVE")

    private var parentalControlStatus: Boolean = prefs.getPrefBoolean("PARENTAL_CONTROL_STATUS")
    private var parentalControlPassword: String? = prefs.getPrefString("PARENTAL_CONTROL_PASSWORD")
    // Stays 0 when no age preference is stored, so with parental control on, any series whose age
    // is above 0 asks for the password.
    private var parentalControlAge: Int = 0

    init {
        if (prefs.getPrefString("PARENTAL_CONTROL_AGE") != null) {
            // The age preference is stored as a string and turned into an Int here.
            parentalControlAge = prefs.getPrefString("PARENTAL_CONTROL_AGE")!!.toInt()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_series)

        series = CacheManager.getSeries()
        categories = CacheManager.getCategoriesVod()

        // The comparison with false is true for both null and empty lists, for example null !=
        // false, so a missing cache also sends the user to login.
        if (series?.isEmpty() != false || categories?.isEmpty() != false)
            showLoginActivity()
    }

    override fun onResume() {
        super.onResume()

        loadCategoriesList()
    }

    private fun loadCategoriesList() {

        // A new adapter is created on every resume, so the category rows are rebuilt each time the
        // screen returns to the foreground.
        categoryAdapter = SeriesCategoryAdapter(activeProfile, this)
        categoryAdapter!!.setHasStableIds(false)

        listSeriesCategories.setItemViewCacheSize(5)
        listSeriesCategories.setHasFixedSize(false)

        listSeriesCategories.animation = null
        listSeriesCategories.itemAnimator = null
        listSeriesCategories.adapter = categoryAdapter
    }

    private fun showSerieView(serieId: Int) {
        val nextScreen = Intent(this, SerieActivity::class.java)
        val bundle = Bundle()
        // Only the numeric id is passed, under the key "serie", not the Serie object.
        bundle.putSerializable("serie", serieId)
        nextScreen.putExtras(bundle)
        startActivity(nextScreen)
    }

    override fun onSerieClick(serie: Serie) {
        // Example: with parental control on and the age set to 14, a series rated 16 asks for the
        // password, while one rated 12 or 0 opens at once.
        if (parentalControlStatus && serie.age > 0 && serie.age >= parentalControlAge) {
            showPasswordConfirmDialog { result ->
                if (result)
                    showSerieView(serie.id)
            }
        } else {
            showSerieView(serie.id)
        }
    }

    // Calls callback with false when Cancel is pressed or a wrong four-character password is
    // typed, and with true when it matches.
    fun showPasswordConfirmDialog(callback: (Boolean) -> Unit) {

        val layout = layoutInflater.inflate(R.layout.layout_dialog_password, null)
        val password = layout.findViewById<EditText>(R.id.edit_dialog_password)

        val dialog = MaterialAlertDialogBuilder(this@SeriesActivity)
            .setTitle("Senha de acesso")
            .setMessage("Digite a senha de acesso (4 dígitos):")
            .setView(layout)
            .setCancelable(false)
            .setNegativeButton (
                "Cancelar"
            ) { dialog, _ ->
                dialog.cancel()
                callback(false)
            }
            .create()

        dialog.show()

        password.addTextChangedListener(object : TextWatcher {

            // The password is checked as soon as the fourth character is entered
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.isNotEmpty() == true && s.length == 4) {
                    // Compares with the preference as it is stored at check time, not with the
                    // parentalControlPassword field read at construction.
                    if (password.text.toString() == prefs.getPrefString("PARENTAL_CONTROL_PASSWORD"))
                        // dismiss returns Unit, so let runs the callback right after the dialog
                        // closes.
                        dialog.dismiss().let {
                            callback(true)
                        }
                    else {
                        Toast.makeText(this@SeriesActivity, "Senha inválida!", Toast.LENGTH_LONG).show()
                        callback(false)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun showLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing removes this screen, so pressing back on the login screen does not come back
        // to it.
        finish()
    }
}

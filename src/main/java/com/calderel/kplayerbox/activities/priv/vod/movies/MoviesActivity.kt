/*
 * Lists movie categories from the in-memory cache and opens a movie detail screen when a movie is
 * picked. When the movie's age rating calls for it, the parental control password is asked for
 * first. Parental control settings are read from prefs when the activity object is built. The
 * cache is checked in onCreate, and the category list adapter is rebuilt on every onResume. A pick
 * arrives through onMovieClick from MoviesListener, and the detail screen receives only the
 * movie's id.
 */
package com.calderel.kplayerbox.activities.priv.vod.movies

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.priv.vod.movie.MovieActivity
import com.calderel.kplayerbox.activities.pub.login.LoginActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.Movie
import com.calderel.kplayerbox.prefs
import kotlinx.android.synthetic.main.activity_movies.*

class MoviesActivity : AppCompatActivity(), MoviesListener {
    private var movies: ArrayList<Movie>? = null
    private var categories: ArrayList<Category>? = null
    private var categoryAdapter: MoviesCategoryAdapter? = null
    // These values are read once, when the activity is constructed, so prefs changed while this
    // instance exists are not seen here.
    private var activeProfile = prefs.getPrefInt("PROFILE_ACTIVE")
    private var parentalControlStatus: Boolean = prefs.getPrefBoolean("PARENTAL_CONTROL_STATUS")
    private var parentalControlPassword: String? = prefs.getPrefString("PARENTAL_CONTROL_PASSWORD")
    private var parentalControlAge: Int = 0

    // The stored age is a string. When it is present it is parsed with toInt, which throws if it
    // isn't a number; when it is absent the age stays 0.
    init {
        if (prefs.getPrefString("PARENTAL_CONTROL_AGE") != null) {
            parentalControlAge = prefs.getPrefString("PARENTAL_CONTROL_AGE")!!.toInt()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)

        movies = CacheManager.getMovies()
        categories = CacheManager.getCategoriesVod()

        // With no cached movies or no cached categories there is nothing to list, so the user is
        // sent to the login screen and this activity finishes.
        if (movies.isNullOrEmpty() || categories.isNullOrEmpty()) {
            showLoginActivity()
            return
        }
    }


    override fun onResume() {
        super.onResume()
        loadCategoriesList()
    }

    private fun loadCategoriesList() {
        // A new adapter is made on every resume, so the category list is rebuilt from scratch each
        // time the screen returns.
        categoryAdapter = MoviesCategoryAdapter(activeProfile, this)
        categoryAdapter!!.setHasStableIds(false)

        listMoviesCategories.setItemViewCacheSize(5)
        listMoviesCategories.setHasFixedSize(false)
        // Clearing the view animation and the item animator makes rows change instantly.
        listMoviesCategories.setAnimation(null)
        listMoviesCategories.setItemAnimator(null)
        listMoviesCategories.adapter = categoryAdapter
    }

    private fun showMovieView(movie: Movie) {
        val intent = Intent(this, MovieActivity::class.java)
        val bundle = Bundle()

        // Only the id is passed, under the key "movie", not the Movie object.
        bundle.putSerializable("movie", movie.id)
        intent.putExtras(bundle)
        startActivity(intent)
    }


    // Shows a dialog that can't be dismissed by Back or by tapping outside, asking for a
    // four-digit password. The result goes to callback; Cancel closes the dialog and reports
    // false.
    fun showPasswordConfirmDialog(callback: (Boolean) -> Unit) {
        val dialogView = layoutInflater.inflate(R.layout.layout_dialog_password, null)
        val editText = dialogView.findViewById<EditText>(R.id.edit_dialog_password)

        val alertDialog = MaterialAlertDialogBuilder(this)
        alertDialog.setTitle("Senha de acesso")
            .setMessage("Digite a senha de acesso (4 dígitos):")
            .setView(dialogView)
            .setCancelable(false)
            .setNegativeButton("Cancelar") { dialog, _ ->
                dialog.cancel()
                callback(false)
            }

        val dialog = alertDialog.create()
        dialog.show()

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            // The check runs each time the text reaches exactly 4 characters and compares it with
            // the password stored in prefs at that moment. A match dismisses the dialog and
            // reports true. A mismatch shows a toast and reports false, and the dialog stays open,
            // so each later 4-character entry reports again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.length == 4) {
                    if (editText.text.toString() == prefs.getPrefString("PARENTAL_CONTROL_PASSWORD")) {
                        dialog.dismiss()
                        callback(true)
                    } else {
                        Toast.makeText(this@MoviesActivity, "Senha inválida!", Toast.LENGTH_LONG)
                            .show()
                        callback(false)
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    override fun onMovieClick(movie: Movie) {
        // Example: with parental control on and an age limit of 16, a movie rated 18 or 16 asks
        // for the password, while one rated 12 opens directly. A rating of 0 never prompts, even
        // when the limit is 0.
        if (parentalControlStatus && movie.age > 0 && movie.age >= parentalControlAge) {
            showPasswordConfirmDialog { isPasswordCorrect ->
                if (isPasswordCorrect) showMovieView(movie)
            }
        } else showMovieView(movie)
    }

    // finish removes this activity, so Back from the login screen does not return to a movie list
    // with nothing to show.
    private fun showLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }
}

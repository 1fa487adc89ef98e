/*
 * Implements a search screen over the cached movie and series lists, filtered either by a typed
 * title or by a picked category. Text reaches the search field through a single InputConnection,
 * shared by the search_keyboard view and by key events in onKeyUp. Each text change restarts a
 * one-second Timer, which then runs filterVods on the UI thread and passes the matches to
 * SearchVodAdapter.filterList. The category list and the result grid call back through
 * SearchListener, and a click may first ask for the parental-control password before opening
 * MovieActivity or SerieActivity. pBar is shown when a filter or an open starts, and is hidden by
 * onListChanged, by onResume, or by an empty query when there are no categories.
 */
package com.calderel.kplayerbox.activities.priv.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.priv.vod.movie.MovieActivity
import com.calderel.kplayerbox.activities.priv.vod.serie.SerieActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.Movie
import com.calderel.kplayerbox.core.model.Serie
import com.calderel.kplayerbox.core.model.Vod
import com.calderel.kplayerbox.core.type.VodType
import com.calderel.kplayerbox.prefs
import kotlinx.android.synthetic.main.activity_search.*
import java.text.Normalizer
import java.util.Timer
import java.util.TimerTask
import android.content.DialogInterface

class SearchActivity : AppCompatActivity(),
    SearchListener {

    val TAG = "SearchActivity"

    /**
     * Minimum gap in milliseconds between two key-ups that onKeyUp turns into text; closer presses
     * fall through to super.onKeyUp.
     */
    val KEY_PRESS_INTERVAL = 500
    /**
     * Matches runs of Unicode combining marks, which NFD normalization splits off accented letters
     * so they can be removed.
     */
    private val REGEX_UNACCENT = "\\p{InCombiningDiacriticalMarks}+".toRegex()
    /**
     * Debounce timer for the search field; it is cancelled on every text change and replaced after
     * it.
     */
    internal var timer: Timer? = Timer()
    /**
     * How long typing must pause before the title filter runs.
     */
    internal val DELAY = 1000L // Milliseconds

    private var lastKeyPress: Long = 0
    var keyboardInput: InputConnection? = null

    //Adapters
    private var categoryAdapter: SearchCategoryAdapter? = null
    private var vodAdapter: SearchVodAdapter? = null

    //Variaveis do controle parental
    private var parentalControlStatus = prefs.getPrefBoolean("PARENTAL_CONTROL_STATUS")
    private var parentalControlPassword = prefs.getPrefString("PARENTAL_CONTROL_PASSWORD")
    /**
     * Stays 0 when the PARENTAL_CONTROL_AGE preference is absent, so with control on every item
     * whose age is above 0 then asks for the password.
     */
    private var parentalControlAge: Int = 0

    init {
        if(prefs.getPrefString("PARENTAL_CONTROL_AGE") != null){
            parentalControlAge = prefs.getPrefString("PARENTAL_CONTROL_AGE")!!.toInt()
        }
    }

    //Listas
    private var categories: ArrayList<Category> = CacheManager.getCategoriesVod()
    private var movies: ArrayList<Movie> = CacheManager.getMovies()
    private var series: ArrayList<Serie> = CacheManager.getSeries()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // The field takes no focus from clicks, but it can take it in touch mode; its text comes
        // through the InputConnection created below.
        search_edt_search.setRawInputType(InputType.TYPE_CLASS_TEXT)
        search_edt_search.setTextIsSelectable(true)
        search_edt_search.isFocusable = false
        search_edt_search.isClickable = false
        search_edt_search.isFocusableInTouchMode = true

        search_edt_search.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
                // Together with the cancel in onTextChanged this debounces typing: for "ab" typed
                // quickly, 'b' cancels the timer scheduled after 'a', and only the timer scheduled
                // after 'b' fires, 1000 ms later.
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the timer's own thread, so the filter, which touches
                        // views, is posted to the UI thread.
                        runOnUiThread(Runnable {
                            filterVods(search_edt_search.text.toString())
                        })
                    }
                }, DELAY)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                timer?.cancel()
            }

        })

        // The connection is created with an empty EditorInfo and given to search_keyboard, so that
        // view and onKeyUp edit the same field.
        keyboardInput = search_edt_search.onCreateInputConnection(EditorInfo())
        search_keyboard.setInputConnection(keyboardInput)

        loadVodList()
        loadCategoriesList()
    }

    override fun onResume() {
        super.onResume()
        // Hides the progress bar that doVodClick showed, when the user comes back from a detail
        // screen.
        pBar.visibility = View.GONE
    }

    private fun loadVodList(){
        vodAdapter = SearchVodAdapter(this)
        vodAdapter!!.setHasStableIds(true)
        // The number of grid columns comes from a resource integer, so it can differ per device
        // configuration.
        search_list_result.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.number_of_grid_items))
        search_list_result.setItemViewCacheSize(15)
        search_list_result.setHasFixedSize(false)
        search_list_result.setAnimation(null)
        search_list_result.setItemAnimator(null)
        search_list_result.setAdapter(vodAdapter)
    }

    private fun loadCategoriesList(){
        categoryAdapter = SearchCategoryAdapter(categories, this)
        categoryAdapter!!.setHasStableIds(true)
        search_list_category.setItemViewCacheSize(20)
        search_list_category.setHasFixedSize(true)
        search_list_category.setAnimation(null)
        search_list_category.setItemAnimator(null)
        search_list_category.setAdapter(categoryAdapter)
        search_list_category.setFocusUpView(search_keyboard)

        search_list_category.scrollToPosition(0)
        // Shows the first category in view; no item is selected here, and the result grid stays
        // empty until a filter runs.
        categoryAdapter!!.notifyDataSetChanged()
    }

    /**
     * A key is typed into the field only when the field itself is unfocused and more than 500 ms
     * have passed since the last typed key; for example, with keys at 1000, 1400 and 1600 ms, the
     * second goes to super. lastKeyPress is updated only on the unfocused path, so presses made
     * while the field is focused don't reset the gap.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val now = System.currentTimeMillis()
        if ((now - lastKeyPress) > KEY_PRESS_INTERVAL) {
            if(!search_edt_search.isFocused) {
                lastKeyPress = now
                when (keyCode) {
                    in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> {
                        // Letters, digits and space are committed as the key's unicode character,
                        // which reflects the event's meta state, and returning false leaves the
                        // event unconsumed.
                        keyboardInput!!.commitText(event.unicodeChar.toChar().toString(), 1)
                        return false
                    }
                    in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                        keyboardInput!!.commitText(event.unicodeChar.toChar().toString(), 1)
                        return false
                    }
                    KeyEvent.KEYCODE_SPACE -> {
                        keyboardInput!!.commitText(event.unicodeChar.toChar().toString(), 1)
                        return false
                    }
                    KeyEvent.KEYCODE_DEL -> {
                        if (TextUtils.isEmpty(keyboardInput!!.getSelectedText(0))) {
                            // no selection, so delete previous character
                            keyboardInput!!.deleteSurroundingText(1, 0)
                        } else {
                            // delete the selection
                            keyboardInput!!.commitText("", 1)
                        }
                        return false
                    }
                    KeyEvent.KEYCODE_FORWARD_DEL -> {
                        if (TextUtils.isEmpty(keyboardInput!!.getSelectedText(0))) {
                            // no selection, so delete next character
                            keyboardInput!!.deleteSurroundingText(0, 1)
                        } else {
                            // delete the selection
                            keyboardInput!!.commitText("", 1)
                        }
                        return false
                    }
                    else -> return super.onKeyUp(keyCode, event)
                }
            }else{
                return super.onKeyUp(keyCode, event)
            }
        }else{
            return super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Builds the results for one category from every series and then every movie that lists a
     * category with the same id, so series always come before movies.
     */
    fun filterVods(category: Category){
        pBar.visibility = View.VISIBLE
        val newList: ArrayList<Vod> = ArrayList()

        for (serie in series) {
            if(serie.categories.any { (it.id == category.id) }){
                // Series and movies are turned into the shared Vod shape, tagged by VodType, so
                // one adapter and doVodClick can handle both.
                newList.add(Vod(serie.id, serie.name, serie.img, VodType.Série.value, serie.age))
            }
        }

        for (movie in movies) {
            if(movie.categories.any { (it.id == category.id) }){
                newList.add(Vod(movie.id, movie.title, movie.img, VodType.Filme.value, movie.age))
            }
        }

        vodAdapter!!.filterList(newList)
    }

    /**
     * A title search is a substring match, so the query "sao" finds "São Paulo" once both sides
     * are lowercased and have their accents removed.
     */
    fun filterVods(title: String) {
        pBar.visibility = View.VISIBLE

        val newList: ArrayList<Vod> = ArrayList()

        // An empty query shows the first category instead of a title search; with no categories
        // the list is left unchanged and the progress bar hidden again.
        if(title.length > 0){
            for (serie in series) {
                // The stored names and the query are both lowercased and stripped of accents.
                if(unaccent(serie.name.toLowerCase()).contains(unaccent(title.toLowerCase()))){
                    newList.add(Vod(serie.id, serie.name, serie.img, VodType.Série.value, serie.age))
                }
            }

            for (movie in movies) {
                if(unaccent(movie.title.toLowerCase()).contains(unaccent(title.toLowerCase()))){
                    newList.add(Vod(movie.id, movie.title, movie.img, VodType.Filme.value, movie.age))
                }
            }

            vodAdapter!!.filterList(newList)
        }else{
            if(categories.size > 0) {
                filterVods(categories[0])
            } else {
                pBar.visibility = View.GONE
            }
        }
    }

    //region SEARCHLISTENER
    override fun onCategoryChange(category: Category) {
        filterVods(category)
    }

    /**
     * With control on, the password is asked only for items with an age above 0 that is at least
     * the set age: with the age set to 16, an item rated 18 asks, one rated 12 opens, and one
     * rated 0 always opens.
     */
    override fun onVodClick(vod: Vod) {
        if(parentalControlStatus) {
            if(vod.age > 0){
                if(vod.age >= parentalControlAge){
                    showPasswordConfirmDialog { confirmed ->
                        if (confirmed) {
                            doVodClick(vod)
                        }
                    }
                }else {
                    doVodClick(vod)
                }
            }else {
                doVodClick(vod)
            }
        }else{
            doVodClick(vod)
        }
    }

    private fun doVodClick(vod: Vod){
        pBar.visibility = View.VISIBLE
        // The type is compared with the values stored in Vod by filterVods, and any other value
        // only shows the error toast.
        when (vod.type) {
            VodType.Filme.value -> {
                showMovieView(vod.id)
            }
            VodType.Série.value -> {
                showSerieView(vod.id)
            }
            else -> {
                //Mostra uma mensagem de erro
                Toast.makeText(
                    this,
                    "Não foi possível abrir o conteúdo",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onListChanged() {
        pBar.visibility = View.GONE
    }
    //endregion

    private fun showMovieView(id: Int) {
        val intent = Intent(this, MovieActivity::class.java)
        val bundle = Bundle()
        // The Int id is put under the key "movie" as a Serializable; showSerieView uses the key
        // "serie" in the same way.
        bundle.putSerializable("movie", id)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun showSerieView(id: Int) {
        val intent = Intent(this, SerieActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("serie", id)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Decomposes to NFD and removes the combining marks, so "Série" becomes "Serie".
     */
    fun unaccent(text: CharSequence): String {
        return REGEX_UNACCENT.replace(Normalizer.normalize(text, Normalizer.Form.NFD), "")
    }

    /**
     * Reports the result through the callback instead of a return value, because the dialog is
     * asynchronous; the dialog cannot be dismissed by tapping outside it.
     */
    fun showPasswordConfirmDialog(callback: (Boolean) -> Unit){
        val view = this.layoutInflater.inflate(R.layout.layout_dialog_password,null)
        val inputPassword = view.findViewById<EditText>(R.id.edit_dialog_password)

        val builder = MaterialAlertDialogBuilder(this)

        builder.setTitle("Senha de acesso")
            .setMessage("Digite a senha de acesso (4 dígitos):")
            .setView(view)
            .setCancelable(false)
            .setNegativeButton("Cancelar") { dialog: DialogInterface, _: Int ->
                dialog.cancel()
                return@setNegativeButton callback.invoke(false)
            }
        val dialog = builder.create()
        dialog.show()

        inputPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (s.length == 4) {
                        // The check runs as soon as exactly four characters are present. It
                        // compares them with the password read again from prefs at this moment,
                        // not with the field cached when the activity was created.
                        if (inputPassword.text.toString() == prefs.getPrefString("PARENTAL_CONTROL_PASSWORD")) {
                            dialog.dismiss()
                            return callback.invoke(true)
                        } else {
                            //Mostra uma mensagem de erro
                            Toast.makeText(
                                this@SearchActivity,
                                "Senha inválida!",
                                Toast.LENGTH_LONG
                            ).show()
                            // On a wrong password the dialog stays open and the callback gets
                            // false; onVodClick ignores false, so another four-character entry can
                            // still succeed.
                            return callback.invoke(false)
                        }
                    }
                }
            }
        })
    }
}

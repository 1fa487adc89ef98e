/*
 * Shows a detail screen for one movie, looked up in CacheManager by the id passed in the intent.
 * It fills labels, the banner and a list of action buttons, and plays a trailer in an embedded
 * player after a delay. The player type is chosen from a preference in onStart. The player is
 * destroyed in onPause and onStop, and onPause initializes it again at once. Buttons are built
 * from the local history and favorite rows for the active profile. On first creation, two
 * asynchronous requests copy server history and favorites into those local tables, and the buttons
 * are rebuilt if anything changed. A favorite toggle writes locally first and then reports the
 * change to the server. One Handler holds the delayed trailer load, which is cancelled on pause,
 * on stop and when the full player opens.
 */
package com.calderel.kplayerbox.activities.priv.vod.movie

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.leanback.widget.VerticalGridView

import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.prefs
import com.calderel.kplayerbox.activities.priv.player.CustomPlayer
import com.calderel.kplayerbox.activities.priv.player.model.Defaultplayer
import com.calderel.kplayerbox.activities.priv.player.model.Exoplayer
import com.calderel.kplayerbox.activities.priv.player.model.PlayerViewException
import com.calderel.kplayerbox.activities.priv.player.model.Vlcplayer
import com.calderel.kplayerbox.activities.priv.player.vod.movie.VodMoviePlayerActivity
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.api.service.StreamFavoriteList
import com.calderel.kplayerbox.core.api.service.StreamHistoryList
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.core.db.dao.stream.favorite.StreamFavoriteDAOImpl
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.Movie
import com.calderel.kplayerbox.core.model.StreamFavorite
import com.calderel.kplayerbox.core.model.VodButton
import com.calderel.kplayerbox.core.type.PlayerErrorType
import com.calderel.kplayerbox.core.type.PlayerPreferredType
import com.calderel.kplayerbox.core.type.PlayerStateType
import com.calderel.kplayerbox.core.type.StreamType
import com.squareup.picasso.Picasso

import java.util.regex.Pattern

import org.videolan.libvlc.util.VLCVideoLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import at.huber.youtubeExtractor.VideoMeta
import at.huber.youtubeExtractor.YouTubeExtractor
import at.huber.youtubeExtractor.YtFile

class MovieActivity : AppCompatActivity() {

    private val TAG = "MovieActivity"

    /**
     * Set in onCreate from CacheManager; every later method dereferences it with !!, so it must be
     * set before onResume runs.
     */
    private var movie: Movie? = null

    /**
     * Assigned in loadPreferredPlayer, which runs in onStart; onPause and onStop call into it, so
     * onStart must have assigned it first.
     */
    private lateinit var player: CustomPlayer

    /**
     * The view that matches the chosen player type; it is passed to player.initialize after every
     * destroy.
     */
    private lateinit var playerView: View

    /**
     * Stays null until the first onResume builds the button list; the sync callbacks check for
     * null, so a response that arrives earlier updates only the local tables.
     */
    private var movieButtonAdapter: MovieButtonAdapter? = null

    /**
     * Sets a thread policy that permits every operation, applied to the thread constructing the
     * activity.
     */
    init {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
    }

    /**
     * Set to false in onStart and to true in onStop; the trailer extraction callback reads it so
     * that a URL arriving after stop does not start playback.
     */
    var activityStopped = false

    /**
     * Created on the thread constructing the activity; its only posted work is the delayed trailer
     * load, and three places clear it with removeCallbacksAndMessages(null).
     */
    private var mHandler = Handler()
    private var streamHistoryDAO = StreamHistoryDAOImpl()
    private var streamFavoriteDAO = StreamFavoriteDAOImpl()

    /**
     * Read once when the activity is constructed; every DAO lookup and server request in this
     * class uses this value.
     */
    private var activeProfile = prefs.getPrefInt("PROFILE_ACTIVE")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_movie)

        val bundle = intent.extras

        // The id arrives as a Serializable; the !! throws if the intent has no extras, and the
        // cast throws if the value is missing or is not an Int.
        val movieId = bundle!!.getSerializable("movie") as Int
        this.movie = CacheManager.getMovie(movieId)

        // The two sync requests run only on a fresh start, not when the activity is recreated with
        // saved state.
        if (savedInstanceState == null) {

            checkMovieHistory(movieId)

            checkMovieFavorite(movieId)
        }

    }

    override fun onStart() {
        super.onStart()

        activityStopped = false

        // Must run before the next lines, because it assigns the player and playerView they use.
        loadPreferredPlayer()

        // Only the player's own view is shown here; its container, movie_trailer_player_view,
        // stays hidden until playMovieTrailer runs.
        this.playerView.visibility = View.VISIBLE

        this.player.initialize(playerView)

        this.player.setOnPlayerStateChanged {
            this.onPlayerStateChanged(it)
        }

        this.player.setOnPlayerError {
            this.onPlayerError(it)
        }

    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so labels are filled again, the trailer is queued again and the
        // buttons are rebuilt from the local rows as they stand now.
        loadMovieData()
    }

    override fun onPause() {

        // Drops a trailer load still waiting on its delay, so it cannot start while the screen is
        // paused.
        mHandler.removeCallbacksAndMessages(null)

        // The stopped trailer starts again on resume, so the player is set up again at once.
        hidePlayer()
        this.player.initialize(playerView)

        super.onPause()
    }

    override fun onStop() {

        // Set before the player is destroyed, so an extraction that finishes later sees the flag
        // and does not play.
        activityStopped = true
        mHandler.removeCallbacksAndMessages(null)

        // Destroys the player that onPause initialized again, and does not set it up; onStart sets
        // it up again.
        hidePlayer()

        super.onStop()
    }

    /**
     * Reads the type name from preferences, falling back to a string resource, and pairs each
     * player with the view id of its own layout. If getByValue finds no match, neither field is
     * assigned.
     */
    private fun loadPreferredPlayer() {

        val default = resources.getString(R.string.DEFAULT_PLAYER_PREFERRED_VOD_MOVIE)
        val typeName = prefs.getPrefString("PLAYER_PREFERRED_VOD_MOVIE", default)

        val playerPreferredType = PlayerPreferredType.getByValue(typeName)

        playerPreferredType?.apply {
            when (playerPreferredType) {
                PlayerPreferredType.ANDROIDPLAYER -> {
                    this@MovieActivity.player = Defaultplayer(this@MovieActivity)
                    this@MovieActivity.playerView = findViewById(R.id.defaultPlayerVodMovieTrailerView) as VideoView
                }
                PlayerPreferredType.EXOPLAYER -> {
                    this@MovieActivity.player = Exoplayer(this@MovieActivity)
                    this@MovieActivity.playerView = findViewById(R.id.simpleExoPlayerVodMovieTrailerView) as SimpleExoPlayerView
                }
                PlayerPreferredType.VLCPLAYER -> {
                    this@MovieActivity.player = Vlcplayer(this@MovieActivity)
                    this@MovieActivity.playerView = findViewById(R.id.vlcPlayerVodMovieTrailerView) as VLCVideoLayout
                }
            }
        }
    }

    /**
     * The argument is the favorite row found when the button was built; null means the movie was
     * not a favorite then. The local table changes first and the server call runs asynchronously,
     * so the buttons are rebuilt from the local rows without waiting for the reply.
     */
    private fun toggleFavoriteStatus(streamFavorite: StreamFavorite?) {

        if (streamFavorite == null) {

            //insert stream favorite
            val date = System.currentTimeMillis()
            // A new row is created with the current time, the active profile and the movie stream
            // type.
            val newStreamFavorite = StreamFavorite(movie!!.id, activeProfile, date, DBContract.StreamFavoriteEntry.STREAM_TYPE_MOVIE)
            streamFavoriteDAO.insert(newStreamFavorite)

            //api add stream favorite
            addStreamFavoriteApi(newStreamFavorite)

        } else {
            //delete stream favorite
            streamFavoriteDAO.delete(streamFavorite.idStream!!, activeProfile)

            //api remove stream favorite
            removeStreamFavoriteApi(streamFavorite)
        }

        // The new favorite button captures the row as it is now, so the next click toggles the
        // other way.
        movieButtonAdapter!!.updateList(getVodButtons(movie!!.id))
    }

    /**
     * The default position 0 starts from the beginning. The pending trailer load is cleared so it
     * cannot start behind the player activity. The whole Movie object is passed, whereas this
     * activity receives only an id.
     */
    private fun showVodMoviePlayerView(playbackPosition: Long? = 0L) {
        mHandler.removeCallbacksAndMessages(null)

        val playerIntent = Intent(this, VodMoviePlayerActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("movie", movie)
        bundle.putSerializable("playbackPosition", playbackPosition)
        playerIntent.putExtras(bundle)
        startActivity(playerIntent)
    }

    private fun loadMovieData() {

        // Title is trimmed of surrounding whitespace before display.
        val movieTitle = movie!!.title.trim()

        findViewById<TextView>(R.id.movie_lbl_title).text = movieTitle

        Picasso.get().load(movie!!.img).fit().into(findViewById<ImageView>(R.id.movie_img_banner))

        if (movie!!.releaseDate != null && movie!!.releaseDate!!.isNotEmpty()) {

            // Takes the four digits after the last slash as the year. For example "12/05/2019"
            // gives "2019", while "2019-05-12" has no slash and is shown unchanged by the else
            // branch.
            val matches = Pattern.compile(DATE_PATTERN).matcher(movie!!.releaseDate)

            if (matches.find()) {
                findViewById<TextView>(R.id.movie_lbl_year).text = matches.group(1)
            } else {
                findViewById<TextView>(R.id.movie_lbl_year).text = movie!!.releaseDate
            }

        } else {
            findViewById<TextView>(R.id.movie_lbl_year).text = ""
        }

        // The quality label is hidden entirely when the quality is null or empty, rather than left
        // blank.
        if (movie!!.quality != null && movie!!.quality!!.isNotEmpty()) {
            findViewById<TextView>(R.id.movie_lbl_quality).text = movie!!.quality
            findViewById<TextView>(R.id.movie_lbl_quality).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.movie_lbl_quality).visibility = View.GONE
        }

        findViewById<TextView>(R.id.movie_lbl_age).text = "${movie!!.age}+"

        // Ages 10, 12, 14, 16 and 18 each get a color. Any other value, 0 for example, gets green
        // and has its "N+" text, set just above, replaced by "LIVRE".
        when (movie!!.age) {
            10 -> findViewById<TextView>(R.id.movie_lbl_age).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBaseBlue))
            12 -> findViewById<TextView>(R.id.movie_lbl_age).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBaseYellow))
            14 -> findViewById<TextView>(R.id.movie_lbl_age).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBaseOrange))
            16 -> findViewById<TextView>(R.id.movie_lbl_age).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorRed))
            18 -> findViewById<TextView>(R.id.movie_lbl_age).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.black))
            else -> {
                findViewById<TextView>(R.id.movie_lbl_age).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGreen))
                findViewById<TextView>(R.id.movie_lbl_age).text = "LIVRE"
            }
        }

        findViewById<TextView>(R.id.movie_lbl_duration).text = movie!!.meta.duration

        findViewById<TextView>(R.id.movie_lbl_category).text = categoriesToString(movie!!.categories)

        findViewById<TextView>(R.id.movie_lbl_description).text = movie!!.description

        if (movie!!.meta.cast != null && movie!!.meta.cast!!.isNotEmpty()) {
            findViewById<TextView>(R.id.movie_lbl_cast).text = "Elenco: ${movie!!.meta.cast}"
        } else {
            findViewById<TextView>(R.id.movie_lbl_cast).text = ""
        }

        if (movie!!.meta.director != null && movie!!.meta.director!!.isNotEmpty()) {
            findViewById<TextView>(R.id.movie_lbl_director).text = "Diretor: ${movie!!.meta.director}"
        } else {
            findViewById<TextView>(R.id.movie_lbl_director).text = ""
        }

        // The value is used as a YouTube video id by loadTrailer.
        val trailerUrl = movie!!.meta.trailerUrl

        if (trailerUrl != null && trailerUrl.isNotEmpty()) {

            // The load waits 1500 ms. onPause, onStop and showVodMoviePlayerView all cancel it if
            // it has not yet run.
            mHandler.postDelayed({
                loadTrailer(trailerUrl)
            }, 1500)

        }

        // Kotlin's infix `and` binds tighter than `>=`, so the size bits are masked first. Large
        // and extra-large screens show the description and cast; smaller ones remove them from the
        // layout.
        if (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            findViewById<TextView>(R.id.movie_lbl_description).visibility = View.VISIBLE
            findViewById<TextView>(R.id.movie_lbl_cast).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.movie_lbl_description).visibility = View.GONE
            findViewById<TextView>(R.id.movie_lbl_cast).visibility = View.GONE
        }

        loadButtonsList(getVodButtons(movie!!.id))
    }

    /**
     * Builds two or three buttons. With stored progress strictly between 0 and 97 (40, for
     * example), a "Continuar" button that resumes at the saved position comes first, and the play
     * button becomes a restart. With progress 0, 97 or more, or no row, there is only "Assistir".
     * The favorite button is always last.
     */
    private fun getVodButtons(movieId: Int): ArrayList<VodButton> {

        val buttons: ArrayList<VodButton> = arrayListOf()

        val streamHistory = streamHistoryDAO.find(movieId, activeProfile)
        var header = "Assistir"
        var icon = R.drawable.ic_play_arrow_white_24dp

        if (streamHistory != null && streamHistory.progress > 0 && streamHistory.progress < 97) {

            // The progress value is passed so the button can show it; the click resumes at the
            // saved player position, not at the percentage.
            val continueMovieButton = VodButton(R.drawable.ic_play_arrow_white_24dp, "Continuar", streamHistory.progress, true)
            continueMovieButton.setOnClickListener {
                showVodMoviePlayerView(streamHistory.playerPosition)
            }

            buttons.add(continueMovieButton)

            header = "Assistir do início"
            icon = R.drawable.ic_skip_previous_white_24dp
        }

        val watchMovieButton = VodButton(icon, header, true)
        watchMovieButton.setOnClickListener {

            showVodMoviePlayerView()
        }

        buttons.add(watchMovieButton)

        //**** favorite ****

        val streamFavorite = streamFavoriteDAO.find(movieId, activeProfile)

        var favoriteButtonTitle = "Adicionar a minha lista"
        var favoriteButtonIcon = R.drawable.ic_add_white_24dp

        if (streamFavorite != null) {
            favoriteButtonTitle = "Remover da minha lista"
            favoriteButtonIcon = R.drawable.ic_remove_white_24dp
        }

        val favoriteMovieButton = VodButton(favoriteButtonIcon, favoriteButtonTitle, true)
        favoriteMovieButton.setOnClickListener {

            toggleFavoriteStatus(streamFavorite)
        }

        buttons.add(favoriteMovieButton)

        return buttons
    }

    /**
     * Creates a new adapter each time it runs; the sync callbacks and the favorite toggle call
     * updateList on the current one instead.
     */
    private fun loadButtonsList(buttons: ArrayList<VodButton>) {

        movieButtonAdapter = MovieButtonAdapter(this, buttons)
        movieButtonAdapter!!.setHasStableIds(true)

        findViewById<VerticalGridView>(R.id.movie_list_button).setItemViewCacheSize(5)
        findViewById<VerticalGridView>(R.id.movie_list_button).setHasFixedSize(false)
        // Animations are turned off on the grid, so rebuilt lists appear without transitions.
        findViewById<VerticalGridView>(R.id.movie_list_button).setAnimation(null)
        findViewById<VerticalGridView>(R.id.movie_list_button).setItemAnimator(null)
        findViewById<VerticalGridView>(R.id.movie_list_button).setAdapter(movieButtonAdapter)
        findViewById<VerticalGridView>(R.id.movie_list_button).isFocusable = false
        findViewById<VerticalGridView>(R.id.movie_list_button).setNestedScrollingEnabled(false)

        findViewById<VerticalGridView>(R.id.movie_list_button).scrollToPosition(0)

        movieButtonAdapter!!.notifyDataSetChanged()
    }


    /**
     * Builds a watch URL from the stored id and extracts its stream URLs. Only the entry under key
     * 22 is used; if it is missing nothing plays and the container stays hidden.
     */
    internal fun loadTrailer(trailerUrl: String) {

        val youTubeUrl = "http://youtube.com/watch?v=$trailerUrl"

        runOnUiThread {

            val ytEx = object : YouTubeExtractor(this@MovieActivity) {
                override fun onExtractionComplete(ytFiles: SparseArray<YtFile>?, vMeta: VideoMeta?) {

                    if (ytFiles != null && ytFiles[22] != null) {

                        val videoUrl = ytFiles[22].url

                        // The stop flag is checked because extraction finishes asynchronously and
                        // may complete after onStop has destroyed the player.
                        if (videoUrl != null && !activityStopped) {

                            playMovieTrailer(videoUrl)
                        }
                    }
                }
            }


            ytEx.extract(youTubeUrl, true, true)
        }

    }

    /**
     * Always plays from position 0 as MP4 and reveals the container only after play has been
     * called.
     */
    internal fun playMovieTrailer(trailerUrl: String) {

        this.player.play(trailerUrl, 0L, StreamType.MP4)

        findViewById<LinearLayout>(R.id.movie_trailer_player_view).visibility = View.VISIBLE
    }

    /**
     * After this the player must be initialized again before play; onPause does that at once and
     * onStart does it after a stop.
     */
    private fun hidePlayer() {
        findViewById<LinearLayout>(R.id.movie_trailer_player_view).visibility = View.GONE

        this.player.destroy()
    }

    /**
     * Only the end of playback hides the trailer; every other state is ignored.
     */
    private fun onPlayerStateChanged(playbackState: PlayerStateType) {
        when (playbackState) {
            PlayerStateType.ENDED -> {
                hidePlayer()
            }
            else -> {}
        }
    }

    /**
     * Source, renderer and unexpected errors hide and destroy the player; any other error type
     * leaves it as it is.
     */
    private fun onPlayerError(error: PlayerViewException) {

        when (error.type) {
            PlayerErrorType.SOURCE, PlayerErrorType.RENDERER, PlayerErrorType.UNEXPECTED -> {
                hidePlayer()
            }
        }
    }

    /**
     * Joins names with " • " and adds none after the last one. For example [Ação, Drama] gives
     * "Ação • Drama", a single category gives just its name, and an empty list gives "".
     */
    private fun categoriesToString(categories: ArrayList<Category>): String {
        var categoriesText = ""

        for ((index, category) in categories.withIndex()) {
            if (index < categories.size - 1) {
                categoriesText += "${category.name} • "
            } else {
                categoriesText += category.name
            }
        }

        return categoriesText
    }

    /**
     * Pulls this movie's server history for the active profile into the local table. A null
     * response, a null body, an unsuccessful reply and a network failure all leave local data
     * untouched.
     */
    private fun checkMovieHistory(movieID: Int) {

        RetrofitInitializer().streamHistoryService().listMovie(activeProfile, movieID).enqueue(object : Callback<ApiResponse<StreamHistoryList>> {
            override fun onResponse(call: Call<ApiResponse<StreamHistoryList>>, response: Response<ApiResponse<StreamHistoryList>>?) {

                if (response != null) {

                    val body = response.body()

                    if (body != null) {

                        if (body.success && body.data != null) {

                            var listChanged = false

                            // Server rows are stored as synced. A missing row is inserted, and a
                            // row whose date_update is older than the server copy's is overwritten
                            // by it.
                            for (syncStreamHistory in body.data.data) {

                                syncStreamHistory.sync = true

                                val currentStreamHistory = streamHistoryDAO.find(syncStreamHistory.idStream, activeProfile)

                                if (currentStreamHistory == null) {
                                    streamHistoryDAO.insert(syncStreamHistory)

                                    listChanged = true
                                } else if (currentStreamHistory.date_update < syncStreamHistory.date_update) {
                                    streamHistoryDAO.update(syncStreamHistory)

                                    listChanged = true
                                }
                            }

                            // The buttons are rebuilt only when a row was inserted or overwritten,
                            // so the continue button can appear once server progress arrives.
                            if (this@MovieActivity.movieButtonAdapter != null && listChanged) {
                                this@MovieActivity.movieButtonAdapter!!.updateList(getVodButtons(movieID))
                            }
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<StreamHistoryList>>, t: Throwable) {}
        })

    }

    /**
     * On a successful reply with data, the local row is marked synced, takes the server's date and
     * is saved again. Any other outcome keeps the locally inserted row as it was created and shows
     * the not-synced message.
     */
    private fun addStreamFavoriteApi(streamFavorite: StreamFavorite) {

        RetrofitInitializer().streamFavoriteService().add(streamFavorite).enqueue(object : Callback<ApiResponse<StreamFavorite>> {
            override fun onResponse(call: Call<ApiResponse<StreamFavorite>>, response: Response<ApiResponse<StreamFavorite>>?) {

                if (response != null) {

                    val body = response.body()

                    if (body != null) {

                        if (body.success && body.data != null) {

                            streamFavorite.sync = true
                            streamFavorite.date = body.data.date

                            streamFavoriteDAO.update(streamFavorite)

                            Toast.makeText(this@MovieActivity, "Favorito adicionado com sucesso", Toast.LENGTH_SHORT).show()
                        } else {

                            Log.d(TAG, "Favorite @ Stream =>  [${streamFavorite.idStream}] not sync")
                            Toast.makeText(this@MovieActivity, "Favorito adicionado não sincronizado", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<StreamFavorite>>, t: Throwable) {

                Log.d(TAG, "Favorite @ Stream =>  [${streamFavorite.idStream}] not sync")
                Toast.makeText(this@MovieActivity, "Favorito adicionado não sincronizado", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The local row is already deleted before this runs. Success here requires a non-null message,
     * and a failed reply does not restore the row.
     */
    private fun removeStreamFavoriteApi(streamFavorite: StreamFavorite) {

        RetrofitInitializer().streamFavoriteService().remove(streamFavorite).enqueue(object : Callback<ApiResponse<StreamFavorite>> {
            override fun onResponse(call: Call<ApiResponse<StreamFavorite>>, response: Response<ApiResponse<StreamFavorite>>?) {

                if (response != null) {

                    val body = response.body()

                    if (body != null) {

                        if (body.success && body.message != null) {

                            Toast.makeText(this@MovieActivity, "Favorito removido com sucesso", Toast.LENGTH_SHORT).show()

                            Log.d(TAG, "Favorite @ Stream =>  [${streamFavorite.idStream}] removed")
                        } else {

                            Toast.makeText(this@MovieActivity, "Favorito não removido", Toast.LENGTH_SHORT).show()

                            Log.d(TAG, "Favorite @ Stream =>  [${streamFavorite.idStream}] NOT removed")
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<StreamFavorite>>, t: Throwable) {

                Toast.makeText(this@MovieActivity, "Favorito não removido", Toast.LENGTH_SHORT).show()

                Log.d(TAG, "Favorite @ Stream =>  [${streamFavorite.idStream}] NOT removed")
            }
        })
    }

    /**
     * Reconciles the local favorite with the server for the active profile. If a local row exists
     * and the server list is empty, the local row is deleted. If no local row exists, every server
     * row is inserted as synced. If both exist, nothing changes, so a local row is never updated
     * here.
     */
    private fun checkMovieFavorite(movieID: Int) {

        RetrofitInitializer().streamFavoriteService().listMovie(activeProfile, movieID).enqueue(object : Callback<ApiResponse<StreamFavoriteList>> {
            override fun onResponse(call: Call<ApiResponse<StreamFavoriteList>>, response: Response<ApiResponse<StreamFavoriteList>>?) {

                if (response != null) {

                    val body = response.body()

                    if (body != null) {

                        if (body.success && body.data != null) {

                            var listChanged = false

                            val currentStreamFavorite = streamFavoriteDAO.find(movieID, activeProfile)

                            if (currentStreamFavorite != null && body.data.data.size == 0) {

                                streamFavoriteDAO.delete(movieID, activeProfile)

                                listChanged = true
                            } else {

                                for (syncStreamFavorite in body.data.data) {

                                    syncStreamFavorite.sync = true

                                    if (currentStreamFavorite == null) {
                                        streamFavoriteDAO.insert(syncStreamFavorite)

                                        listChanged = true
                                    }
                                }
                            }

                            // The buttons are rebuilt only after a delete or insert, so the
                            // favorite button's title and icon match the reconciled state.
                            if (this@MovieActivity.movieButtonAdapter != null && listChanged) {
                                this@MovieActivity.movieButtonAdapter!!.updateList(getVodButtons(movieID))
                            }
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<StreamFavoriteList>>, t: Throwable) {

            }
        })
    }

    companion object {
        /**
         * Greedy `.*` followed by a slash and exactly four captured digits; group 1 is the year
         * shown in loadMovieData.
         */
        private val DATE_PATTERN = ".*\\/(\\d{4}).*"
    }

}

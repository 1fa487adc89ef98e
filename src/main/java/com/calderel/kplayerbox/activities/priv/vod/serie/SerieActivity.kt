/*
 * Shows the detail page of one series, read from CacheManager by the Int id passed in the "serie"
 * extra, with its banner, metadata, a list of action buttons and an optional trailer. onCreate
 * loads the detail and, on first creation only, merges watch history and favorite state from the
 * server into the local DAOs, rebuilding the buttons if anything changed. onStart builds the
 * preferred player, onResume fills the views and schedules the trailer on mHandler, and
 * onPause/onStop cancel pending posts and destroy the player. The buttons open the episode player
 * or the episode list, or switch the favorite locally first and then on the server.
 */
package com.calderel.kplayerbox.activities.priv.vod.serie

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

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.leanback.widget.VerticalGridView

import com.google.android.exoplayer2.Player
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.prefs
import com.calderel.kplayerbox.activities.priv.player.CustomPlayer
import com.calderel.kplayerbox.activities.priv.player.model.Defaultplayer
import com.calderel.kplayerbox.activities.priv.player.model.Exoplayer
import com.calderel.kplayerbox.activities.priv.player.model.PlayerViewException
import com.calderel.kplayerbox.activities.priv.player.model.Vlcplayer
import com.calderel.kplayerbox.activities.priv.player.vod.serie.VodSeriePlayerActivity
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.api.service.StreamFavoriteList
import com.calderel.kplayerbox.core.api.service.StreamHistoryList
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.dao.stream.favorite.StreamFavoriteDAOImpl
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.SerieDetail
import com.calderel.kplayerbox.core.model.SerieEpisode
import com.calderel.kplayerbox.core.model.StreamFavorite
import com.calderel.kplayerbox.core.model.VodButton
import com.calderel.kplayerbox.core.type.PlayerErrorType
import com.calderel.kplayerbox.core.type.PlayerPreferredType
import com.calderel.kplayerbox.core.type.PlayerStateType
import com.calderel.kplayerbox.core.type.StreamType
import com.squareup.picasso.Picasso

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import at.huber.youtubeExtractor.VideoMeta
import at.huber.youtubeExtractor.YouTubeExtractor
import at.huber.youtubeExtractor.YtFile

class SerieActivity : AppCompatActivity(), Player.EventListener {

    private val TAG = "SerieActivity"
    private val DATE_PATTERN = ".*\\/(\\d{4}).*"

    /**
     * Lifts every StrictMode thread check for the main thread, both at construction and again in
     * onCreate.
     */
    init {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
    }

	/**
	 * Holds the delayed trailer load posted by loadSerieData; it is cleared in onPause, onStop and
	 * before launching another activity, so a trailer never starts after the user has left.
	 */
	private val mHandler: Handler = Handler()

    private lateinit var player: CustomPlayer

    private lateinit var playerView: View

    private var serieButtonAdapter: SerieButtonAdapter? = null

    private var serieDetail: SerieDetail? = null

    /**
     * Read once when the activity is constructed. It is the profile key for every DAO query and
     * API call here, so a profile change while this instance lives is not seen.
     */
    private var activeProfile: Int = prefs.getPrefInt("PROFILE_ACTIVE")

    private val streamHistoryDAO = StreamHistoryDAOImpl()

    private val streamFavoriteDAO = StreamFavoriteDAOImpl()

    /**
     * Set false in onStart and true in onStop; the trailer extraction callback checks it so a late
     * result does not play into a player that onStop destroyed.
     */
    private var activityStopped: Boolean = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_serie)

        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // Requires the extras to exist and "serie" to hold an Int; otherwise this throws before
        // anything is shown.
        val bundle: Bundle = intent.extras!!
        val idSerie: Int = bundle.getSerializable("serie") as Int

        // loadSerieData and every button handler dereference serieDetail with !!, so the cache
        // must hold this id.
        serieDetail = CacheManager.getSerie(idSerie)

        // Server sync runs only when there is no saved state, so recreating the activity, e.g. on
        // rotation, does not repeat both network calls.
        if (savedInstanceState == null) {
            checkSerieHistories(idSerie)

            checkSerieFavorite(idSerie)
        }
    }

    /**
     * The player is built anew on every start because onStop destroys it.
     */
    override fun onStart() {
        super.onStart()

        activityStopped = false

        loadPreferredPlayer()

        playerView.visibility = View.VISIBLE
        player.initialize(playerView)

        player.setOnPlayerStateChanged {
            this.onPlayerStateChanged(it)
        }

        player.setOnPlayerError {
            this.onPlayerError(it)
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so coming back from the player rebuilds the buttons from the
        // updated local history and schedules the trailer again.
        loadSerieData()
    }

    override fun onPause() {

        // Drops a trailer load still waiting in its 1500 ms delay.
        mHandler.removeCallbacksAndMessages(null)

        // The stopped trailer starts again on resume, so the player is set up again at once.
        hidePlayer()
        player.initialize(playerView)

        super.onPause()
    }

    override fun onStop() {
        activityStopped = true

        mHandler.removeCallbacksAndMessages(null)

        hidePlayer()

        super.onStop()
    }

    /**
     * Picks the player from the preference, falling back to the resource default. Each player type
     * pairs with its own view in the layout, and onStart initializes that view.
     */
    private fun loadPreferredPlayer() {
        val defaultPlayer: String = resources.getString(R.string.DEFAULT_PLAYER_PREFERRED_VOD_SERIE)
        val playerPreferred: String = prefs.getPrefString("PLAYER_PREFERRED_VOD_SERIE", defaultPlayer)

        when (PlayerPreferredType.getByValue(playerPreferred)) {
            PlayerPreferredType.VLCPLAYER -> {
                player = Vlcplayer(this)
                playerView = findViewById(R.id.vlcPlayerVodSerieTrailerView)
            }
            PlayerPreferredType.ANDROIDPLAYER -> {
                player = Defaultplayer(this)
                playerView = findViewById(R.id.defaultPlayerVodSerieTrailerView)
            }
            PlayerPreferredType.EXOPLAYER -> {
                player = Exoplayer(this)
                playerView = findViewById(R.id.simpleExoPlayerVodSerieTrailerView)
            }
            else -> {
            }
        }
    }

    /**
     * The default position of 0 starts the episode from its beginning; the resume button passes
     * the stored player position instead.
     */
    private fun showVodSeriePlayerView(episode: SerieEpisode, playbackPosition: Long? = 0) {
        mHandler.removeCallbacksAndMessages(null)

        val intent = Intent(this, VodSeriePlayerActivity::class.java)

        val bundle = Bundle()
        bundle.putSerializable("episode", episode)
        bundle.putSerializable("playbackPosition", playbackPosition)

        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * idEpisode is null when the profile has no history for this series.
     */
    private fun showVodSerieEpisodeView(idEpisode: Int? = null) {
        mHandler.removeCallbacksAndMessages(null)

        val intent = Intent(this, SerieEpisodeActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("serie", serieDetail)
        bundle.putSerializable("idEpisode", idEpisode)

        intent.putExtras(bundle)

        startActivity(intent)
    }

    /**
     * Fills every label from serieDetail, then rebuilds the button list from the local history and
     * favorite tables.
     */
    public fun loadSerieData() {
        val serie: SerieDetail = serieDetail!!

        val lbTitle = findViewById<TextView>(R.id.serie_lbl_title)
        lbTitle.text = serie.name.trim()

        Picasso.get()
                .load(serie.img)
                .fit()
                .noFade()
                .into(findViewById<ImageView>(R.id.serie_img_banner))

        if (serie.year != null) {
            val lbYear = findViewById<TextView>(R.id.serie_lbl_year)
            lbYear.text = serie.year.toString()
        }

        val lbAge = findViewById<TextView>(R.id.serie_lbl_age)
        // Each listed age gets its own color, e.g. 14 shows "14+" on orange. Any other age,
        // including 0, gets green and its text replaced by "LIVRE".
        lbAge.text = serie.age.toString() + "+"
        when (serie.age) {
            10 -> {
                findViewById<TextView>(R.id.serie_lbl_age)
                        .setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBaseBlue))
            }
            12 -> {
                findViewById<TextView>(R.id.serie_lbl_age)
                        .setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBaseYellow))
            }
            14 -> {
                findViewById<TextView>(R.id.serie_lbl_age)
                        .setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBaseOrange))
            }
            16 -> {
                findViewById<TextView>(R.id.serie_lbl_age)
                        .setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorRed))
            }
            18 -> {
                findViewById<TextView>(R.id.serie_lbl_age)
                        .setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.black))
            }
            else -> {
                findViewById<TextView>(R.id.serie_lbl_age)
                        .setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGreen))

                findViewById<TextView>(R.id.serie_lbl_age).text = "LIVRE"
            }
        }

        val lbSeasons = findViewById<TextView>(R.id.serie_lbl_number_seasons)
        lbSeasons.text = serie.numSeasons.toString() + " Temporada(s)"

        val lbCategories = findViewById<TextView>(R.id.serie_lbl_category)
        lbCategories.text = categoriesToString(serie.categories)

        val lbDescription = findViewById<TextView>(R.id.serie_lbl_description)
        lbDescription.text = serie.description

        if (serie.cast != null && serie.cast.isNotEmpty()) {
            val lbCast = findViewById<TextView>(R.id.serie_lbl_cast)
            lbCast.text = "Elenco: ${serie.cast}"
        } else {
            val lbCast = findViewById<TextView>(R.id.serie_lbl_cast)
            lbCast.text = ""
        }

        if (serie.director != null && serie.director.isNotEmpty()) {
            val lbDirector = findViewById<TextView>(R.id.serie_lbl_director)
            lbDirector.text = "Diretor: ${serie.director}"
        } else {
            val lbDirector = findViewById<TextView>(R.id.serie_lbl_director)
            lbDirector.text = ""
        }

        // Masks the size bits of screenLayout; large and xlarge screens show description and cast,
        // while small and normal hide them. The director label is not toggled here.
        if (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            findViewById<TextView>(R.id.serie_lbl_description).visibility = View.VISIBLE
            findViewById<TextView>(R.id.serie_lbl_cast).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.serie_lbl_description).visibility = View.GONE
            findViewById<TextView>(R.id.serie_lbl_cast).visibility = View.GONE
        }

        // trailerUrl holds only the video id, which loadTrailer appends to the watch URL.
        if (serie.trailerUrl != null && serie.trailerUrl.isNotEmpty()) {
            mHandler.postDelayed(
                {
                    loadTrailer(serie.trailerUrl)
                }, 1500
            )
        }

        loadButtonsList(getVodButtons(serie.id))
    }

    /**
     * Builds the buttons in order: the play button (or continue and then from-start), "Episódios",
     * then add or remove from the list. Only the first history entry returned by listBySerie
     * decides the play button.
     */
    private fun getVodButtons(idSerie: Int) :ArrayList<VodButton> {
        val vodButtons: ArrayList<VodButton> = ArrayList()

        val streamHistories = streamHistoryDAO.listBySerie(idSerie, activeProfile)

        // Default play button, used with no history or when no later episode exists; it opens the
        // first episode in the list.
        var streamButton = VodButton(R.drawable.ic_play_arrow_white_24dp, "Assistir", true)
        streamButton.setOnClickListener {
            showVodSeriePlayerView(serieDetail!!.episodes!![0])
        }

        if (streamHistories.size > 0) {
            val episodeStream = serieDetail!!.episodes!!.find { episode -> episode.id == streamHistories[0].idStream }

            // Progress is read as a percentage: for 45 the button continues that episode at its
            // saved position, for 97 or more it offers the next episode, and for 0 or less it
            // replays the stored one.
            if (streamHistories[0].progress in 1..96) {
                if (episodeStream != null) {
                    streamButton = VodButton(R.drawable.ic_play_arrow_white_24dp,
                            "Continuar S${episodeStream.season}: Ep. ${episodeStream.number}",
                            streamHistories[0].progress, true)

                    streamButton.setOnClickListener {
                        showVodSeriePlayerView(episodeStream, streamHistories[0].playerPosition)
                    }

                    // Puts "Continuar" first; the from-start button built below is appended after
                    // it at the shared add call.
                    vodButtons.add(0, streamButton)

                    streamButton = VodButton(R.drawable.ic_skip_previous_white_24dp, "Assistir do início", true)
                    streamButton.setOnClickListener {
                        showVodSeriePlayerView(episodeStream)
                    }
                }

            } else if (streamHistories[0].progress >= 97) {
                // After the final episode this is null, so the default button for the first
                // episode stays.
                val nextEpisode = getNextEpisode(streamHistories[0].idStream)

                if (nextEpisode != null) {
                    streamButton = VodButton(R.drawable.ic_play_arrow_white_24dp, "Assistir S${nextEpisode.season}: Ep. ${nextEpisode.number}", true)

                    streamButton.setOnClickListener {
                        showVodSeriePlayerView(nextEpisode)
                    }
                }
            } else {
                // This branch needs the history's episode to be in the cached list.
                streamButton = VodButton(R.drawable.ic_play_arrow_white_24dp, "Assistir S${episodeStream!!.season}: Ep. ${episodeStream.number}", true)

                streamButton.setOnClickListener {
                    showVodSeriePlayerView(episodeStream)
                }
            }
        }

        vodButtons.add(streamButton)

        streamButton = VodButton(R.drawable.ic_view_module_white_24dp, "Episódios", true)
        streamButton.setOnClickListener {
            // Uses the history captured when the list was built, so the episode screen opens at
            // the last watched episode.
            if (streamHistories.size > 0) {
                showVodSerieEpisodeView(streamHistories[0].idStream)
            } else {
                showVodSerieEpisodeView()
            }
        }
        vodButtons.add(streamButton)


        // The favorite found now is captured by the click lambda. toggleFavoriteStatus rebuilds
        // the list afterwards, so the captured value matches the new state.
        val streamFavorite = streamFavoriteDAO.findBySerie(idSerie, activeProfile)
        val iconResource = if (streamFavorite == null)
            R.drawable.ic_add_white_24dp
        else
            R.drawable.ic_remove_white_24dp

        val btnLabel = if (streamFavorite == null)
            "Adicionar a minha lista"
        else
            "Remover da minha lista"

        streamButton = VodButton(iconResource, btnLabel, true)
        streamButton.setOnClickListener {
            this.toggleFavoriteStatus(streamFavorite)
        }
        vodButtons.add(streamButton)

        return vodButtons
    }

    /**
     * Scans the list in order and returns the element after the one with the matching id. With
     * episodes [a, b, c], id b gives c, while id c or an unknown id gives null. The return inside
     * forEach leaves the whole function, because forEach is inline.
     */
    private fun getNextEpisode(actualEpisodeId: Int): SerieEpisode? {

        var pos: Int = 0
        serieDetail!!.episodes!!.forEach { episode ->
            if (episode.id == actualEpisodeId) {

                val idxNextEpisode = pos + 1

                if (idxNextEpisode < serieDetail!!.episodes!!.size) {
                    return serieDetail!!.episodes!![idxNextEpisode]
                }

            }
            pos++
        }

        return null
    }

    /**
     * Creates a new adapter on each call with stable ids, no item animations and a cache of 5
     * views, then scrolls to the first button.
     */
    private fun loadButtonsList(vodButtons: ArrayList<VodButton>) {
        serieButtonAdapter = SerieButtonAdapter(this, vodButtons)
        serieButtonAdapter!!.setHasStableIds(true)

        findViewById<VerticalGridView>(R.id.serie_list_button).setItemViewCacheSize(5)

        findViewById<VerticalGridView>(R.id.serie_list_button).setHasFixedSize(true)
        findViewById<VerticalGridView>(R.id.serie_list_button).setAnimation(null)
        findViewById<VerticalGridView>(R.id.serie_list_button).setItemAnimator(null)

        findViewById<VerticalGridView>(R.id.serie_list_button).adapter = serieButtonAdapter
        findViewById<VerticalGridView>(R.id.serie_list_button).scrollToPosition(0)

        serieButtonAdapter!!.notifyDataSetChanged()

    }

    /**
     * Resolves the watch page into direct stream URLs and plays only the file with itag 22. If the
     * result is null, lacks that itag, or has no URL, no trailer is shown.
     */
    fun loadTrailer(trailerUrl: String) {
        val youtubeLink = "http://youtube.com/watch?v=" + trailerUrl

        runOnUiThread {
            object : YouTubeExtractor(this@SerieActivity) {
                override fun onExtractionComplete(ytFiles: SparseArray<YtFile>?, vMeta: VideoMeta?) {
                    if (ytFiles != null) {
                        val itag = 22
                        if (ytFiles.get(itag) != null) {
                            val downloadLink = ytFiles.get(itag).url
                            if (downloadLink != null) {
                                // Extraction is asynchronous and may finish after onStop has
                                // destroyed the player.
                                if (activityStopped) return

                                playSerieTrailer(downloadLink)
                            }
                        }
                    }
                }
            }.extract(youtubeLink, true, true)
        }
    }

    fun playSerieTrailer(trailerUrl: String) {
        // Starts at position 0 as MP4, then shows the container that hidePlayer hides.
        player.play(trailerUrl, 0, StreamType.MP4)

        val view:View = findViewById<LinearLayout>(R.id.serie_trailer_player_view)
        view.visibility = View.VISIBLE
    }

    /**
     * Destroys the player; it is usable again only after it is initialized again, as onPause
     * does at once and the next onStart does with a new one.
     */
    private fun hidePlayer() {
        val view:View = findViewById<LinearLayout>(R.id.serie_trailer_player_view)
        view.visibility = View.GONE

        player.destroy()
    }

    /**
     * Only ENDED hides the trailer; other states leave it as it is.
     */
    private fun onPlayerStateChanged(playbackState: PlayerStateType) {
        when (playbackState) {
            PlayerStateType.ENDED -> {
                hidePlayer()
            }
            else -> {
            }
        }
    }

    /**
     * SOURCE, UNEXPECTED and RENDERER errors hide and destroy the trailer player; any other type
     * is ignored.
     */
    private fun onPlayerError(error: PlayerViewException) {
        when (error.type) {
            PlayerErrorType.SOURCE -> {
                hidePlayer()
            }
            PlayerErrorType.UNEXPECTED -> {
                hidePlayer()
            }
            PlayerErrorType.RENDERER -> {
                hidePlayer()
            }
            else -> {
            }
        }
    }

    /**
     * Joins names with " • ", e.g. [Drama, Crime] gives "Drama • Crime", a single category gives
     * just its name, and an empty list gives "".
     */
    private fun categoriesToString(categories: ArrayList<Category>): String {
        var idx = 0
        var strCategories = ""

        for (category in categories) {
            if (idx < (categories.size - 1)) {
                strCategories += "${category.name} \u2022 "
            } else {
                strCategories += category.name
            }
            idx++
        }

        return strCategories
    }

    /**
     * Merges server history into the local DB. Missing rows are inserted, and rows whose
     * date_update is older than the server copy's are overwritten by it. Failures are
     * ignored.
     */
    private fun checkSerieHistories(idSerie: Int) {
        val serviceCall: Call<ApiResponse<StreamHistoryList?>?>? =
                RetrofitInitializer().streamHistoryService()
                        .listSerie(activeProfile, idSerie) as Call<ApiResponse<StreamHistoryList?>?>

        serviceCall?.enqueue(object : Callback<ApiResponse<StreamHistoryList?>?> {
            override fun onResponse(call: Call<ApiResponse<StreamHistoryList?>?>, response: Response<ApiResponse<StreamHistoryList?>?>?) {

                if (response != null) {
                    val jsonResponse = response.body()

                    if (jsonResponse != null) {
                        val responseData = jsonResponse.data
                        var shouldReload: Boolean = false

                        if (jsonResponse.success && responseData != null) {
                            for (streamHistoryServer in responseData.data) {
                                // Server rows are marked as synced before being stored.
                                streamHistoryServer.sync = true

                                val history = streamHistoryDAO.find(streamHistoryServer.idStream, activeProfile)
                                if (history == null) {
                                    streamHistoryDAO.insert(streamHistoryServer)
                                    shouldReload = true
                                } else {
                                    // Only a strictly newer server date_update replaces the local
                                    // row; an equal or newer local row is kept.
                                    if (history.date_update < streamHistoryServer.date_update) {
                                        streamHistoryDAO.update(streamHistoryServer)
                                        shouldReload = true
                                    }
                                }
                            }

                            // The adapter is null until loadSerieData has run; in that case
                            // loadSerieData later reads the merged rows itself.
                            if (serieButtonAdapter != null && shouldReload) {
                                serieButtonAdapter!!.updateList(getVodButtons(idSerie))
                            }
                        }

                    }
                }

            }

            override fun onFailure(call: Call<ApiResponse<StreamHistoryList?>?>, t: Throwable?) {
            }

        })

    }

    /**
     * Sends a favorite already inserted locally. On success the local row is marked synced and
     * takes the server's date; on failure or an unsuccessful reply it stays as inserted.
     */
    private fun addStreamFavoriteApi(streamFavorite: StreamFavorite) {

        val serviceCall: Call<ApiResponse<StreamFavorite?>?>? =
                RetrofitInitializer().streamFavoriteService()
                        .add(streamFavorite) as Call<ApiResponse<StreamFavorite?>?>

        serviceCall?.enqueue(object : Callback<ApiResponse<StreamFavorite?>?> {
            override fun onResponse(call: Call<ApiResponse<StreamFavorite?>?>, response: Response<ApiResponse<StreamFavorite?>?>?) {

                if (response != null) {
                    val jsonResponse = response.body()

                    if (jsonResponse != null) {
                        val responseData = jsonResponse.data
                        if (jsonResponse.success && responseData != null) {
                            streamFavorite.sync = true
                            streamFavorite.date = responseData.date
                            streamFavoriteDAO.update(streamFavorite)
                        } else {
                            Log.d(TAG, "Favorite @ Stream =>  [${streamFavorite.idStream}] not sync")
                        }
                    }
                }

            }

            override fun onFailure(call: Call<ApiResponse<StreamFavorite?>?>, t: Throwable?) {
            }

        })

    }

    /**
     * The local row is already deleted by toggleFavoriteStatus; this reply is only logged.
     */
    private fun removeStreamFavoriteApi(streamFavorite: StreamFavorite) {

        val serviceCall: Call<ApiResponse<StreamFavorite?>?>? =
                RetrofitInitializer().streamFavoriteService()
                        .remove(streamFavorite) as Call<ApiResponse<StreamFavorite?>?>

        serviceCall?.enqueue(object : Callback<ApiResponse<StreamFavorite?>?> {
            override fun onResponse(call: Call<ApiResponse<StreamFavorite?>?>, response: Response<ApiResponse<StreamFavorite?>?>?) {

                if (response != null) {
                    val jsonResponse = response.body()

                    if (jsonResponse != null) {
                        if (jsonResponse.success && jsonResponse.message != null) {
                            Log.d(TAG, "Favorite @ Stream =>  [${streamFavorite.idStream}] removed")
                        } else {
                            Log.d(TAG, "Favorite @ Stream =>  [${streamFavorite.idStream}] NOT removed")
                        }
                    }
                }

            }

            override fun onFailure(call: Call<ApiResponse<StreamFavorite?>?>, t: Throwable?) {
            }

        })

    }

    /**
     * Makes the local favorite follow the server: an empty server list deletes a local favorite,
     * and server entries are inserted only when no local favorite exists. When both exist, nothing
     * changes.
     */
    private fun checkSerieFavorite(idSerie: Int) {
        val serviceCall: Call<ApiResponse<StreamFavoriteList?>?>? =
                RetrofitInitializer().streamFavoriteService()
                        .listSerie(activeProfile, idSerie) as Call<ApiResponse<StreamFavoriteList?>?>

        serviceCall?.enqueue(object : Callback<ApiResponse<StreamFavoriteList?>?> {
            override fun onResponse(call: Call<ApiResponse<StreamFavoriteList?>?>, response: Response<ApiResponse<StreamFavoriteList?>?>?) {

                if (response != null) {
                    val jsonResponse = response.body()

                    if (jsonResponse != null) {
                        val responseData = jsonResponse.data
                        var shouldReload: Boolean = false

                        if (jsonResponse.success && responseData != null) {
                            val localStreamFavorite = streamFavoriteDAO.findBySerie(idSerie, activeProfile)

                            if (localStreamFavorite != null && responseData.data.size == 0) {
                                streamFavoriteDAO.deleteSerie(idSerie, activeProfile)
                                shouldReload = true
                            } else {
                                for (streamFavoriteServer in responseData.data) {
                                    streamFavoriteServer.sync = true

                                    if (localStreamFavorite == null) {
                                        streamFavoriteDAO.insert(streamFavoriteServer)
                                        shouldReload = true
                                    }
                                }
                            }

                            if (serieButtonAdapter != null && shouldReload) {
                                serieButtonAdapter!!.updateList(getVodButtons(idSerie))
                            }
                        }

                    }
                }

            }

            override fun onFailure(call: Call<ApiResponse<StreamFavoriteList?>?>, t: Throwable?) {
            }

        })

    }

    /**
     * Changes local state first and then calls the API, so the label flips at once whatever the
     * network does. A new favorite takes the current time in milliseconds as its date.
     */
    private fun toggleFavoriteStatus(streamFavorite: StreamFavorite?) {
        if (streamFavorite == null) {
            val datetime = System.currentTimeMillis()
            val newStreamFavorite = StreamFavorite(serieDetail!!.id, activeProfile, datetime)

            streamFavoriteDAO.insert(newStreamFavorite)
            addStreamFavoriteApi(newStreamFavorite)
        } else {
            // The stored favorite must carry a series id; the delete is keyed by series and
            // profile.
            streamFavoriteDAO.deleteSerie(streamFavorite.idSerie!!, activeProfile)
            removeStreamFavoriteApi(streamFavorite)
        }

        // Rebuilds the buttons so the add/remove label and its captured favorite match the new
        // state.
        serieButtonAdapter!!.updateList(getVodButtons(serieDetail!!.id))
    }
}

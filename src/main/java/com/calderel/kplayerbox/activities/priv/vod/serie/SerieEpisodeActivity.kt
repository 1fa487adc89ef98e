/*
 * Shows one series with its header data, seasons and episodes, and opens the player for the
 * episode the user picks. onCreate reads the SerieDetail and an optional episode id from the
 * intent extras, and onStart and onResume each rebuild both list adapters from that detail and
 * refill the header. The activity is the SerieEpisodeListener for both adapters, so a season
 * change goes to the episode adapter and an episode change goes to the season adapter. An episode
 * click looks up the stream history for the active profile to decide whether playback resumes.
 */
package com.calderel.kplayerbox.activities.priv.vod.serie

import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.priv.player.vod.serie.VodSeriePlayerActivity
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.SerieDetail
import com.calderel.kplayerbox.core.model.SerieEpisode
import com.calderel.kplayerbox.core.model.SerieSeason
import com.calderel.kplayerbox.core.model.StreamHistory
import com.calderel.kplayerbox.core.util.AlphaTransformation
import com.calderel.kplayerbox.prefs
import com.squareup.picasso.Picasso

class SerieEpisodeActivity: AppCompatActivity(), SerieEpisodeListener {
    private val TAG = "SerieEpisodeActivity"
    private var serieDetail: SerieDetail? = null

    private var idEpisodeActive: Int? = null
    private val streamHistoryDAO  = StreamHistoryDAOImpl()
    /**
     * Read once when the activity is constructed and used as the profile key for every history
     * lookup.
     */
    private var activeProfile = prefs.getPrefInt("PROFILE_ACTIVE")

    private var serieSeasonAdapter: SerieSeasonAdapter? = null
    private var serieEpisodeAdapter: SerieEpisodeAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_serie_episode)

        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        val bundle: Bundle? = this.intent.extras
        // The "serie" extra is required: a missing bundle or value throws here, while "idEpisode"
        // may be absent and then stays null.
        serieDetail = bundle!!.getSerializable("serie") as SerieDetail
        idEpisodeActive = bundle.getSerializable("idEpisode") as Int?
    }

    override fun onStart() {
        super.onStart()

        /*
            Listar todas as temporadas da serie
         */
        loadSeasonList(serieDetail!!.seasons!!)

        /*
            Listar os epsiodios da serie de acordo com a temporada selecionada
        */
        loadEpisodeList(serieDetail!!.episodes!!)

        loadSerieData()
    }

    override fun onResume() {
        super.onResume()

        /*
            Listar todas as temporadas da serie
         */
        loadSeasonList(serieDetail!!.seasons!!)

        /*
            Listar os epsiodios da serie de acordo com a temporada selecionada
        */
        loadEpisodeList(serieDetail!!.episodes!!)

        loadSerieData()
    }

    fun loadSerieData() {
        /*
            Carregar os dados na tela
         */
        val serie: SerieDetail = serieDetail!!

        findViewById<TextView>(R.id.serie_episode_lbl_title).text = serie.name.trim()

        // With an empty URL no load is made and the banner view keeps what it already shows.
        if (serie.img.isNotEmpty()) {
            Picasso.get()
                .load(serie.img)
                .transform(AlphaTransformation(250))
                .fit()
                .into(findViewById<ImageView>(R.id.serie_episode_img_banner))
        }

        // A null year leaves the year label unchanged.
        if(serie.year != null) {
            findViewById<TextView>(R.id.serie_episode_lbl_year).text =
                serie.year.toString()
        }

        findViewById<TextView>(R.id.serie_episode_lbl_age).text = "${serie.age}+"

        // Ages 10, 12, 14, 16 and 18 each get their own color; any other value, e.g. 0 or 11,
        // falls to the else branch, which also replaces the "0+" text set above with "LIVRE" on
        // green.
        when (serie.age) {
            12 -> findViewById<TextView>(R.id.serie_episode_lbl_age).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBaseYellow))
            14 -> findViewById<TextView>(R.id.serie_episode_lbl_age).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBaseOrange))
            16 -> findViewById<TextView>(R.id.serie_episode_lbl_age).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorRed))
            18 -> findViewById<TextView>(R.id.serie_episode_lbl_age).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.black))
            10 -> findViewById<TextView>(R.id.serie_episode_lbl_age).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBaseBlue))
            else -> {
                findViewById<TextView>(R.id.serie_episode_lbl_age).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGreen))
                findViewById<TextView>(R.id.serie_episode_lbl_age).text = "LIVRE"
            }
        }

        findViewById<TextView>(R.id.serie_episode_lbl_number_seasons).text = "${serie.numSeasons} Temporada(s)"
        findViewById<TextView>(R.id.serie_episode_lbl_category).text =
            categoriesToString(serie.categories)
    }

    /**
     * playbackPosition defaults to 0, so a call without it starts the episode from the beginning;
     * both values travel as Serializable extras.
     */
    fun showVodSeriePlayerView(episode: SerieEpisode, playbackPosition: Long? = 0) {
        val playerIntent = Intent(this, VodSeriePlayerActivity::class.java)

        val bundle = Bundle()
        bundle.putSerializable("episode", episode)
        bundle.putSerializable("playbackPosition", playbackPosition)
        playerIntent.putExtras(bundle)

        startActivity(playerIntent)
    }

    /**
     * A new adapter is built on every call, so each start or resume resets the season list's state
     * and scrolls it back to the top.
     */
    private fun loadSeasonList(seasonList: ArrayList<SerieSeason>) {
        this.serieSeasonAdapter = SerieSeasonAdapter(this, seasonList,
            this)
        this.serieSeasonAdapter!!.setHasStableIds(true)
        findViewById<VerticalGridView>(R.id.serie_episode_season_list).setItemViewCacheSize(10)
        findViewById<VerticalGridView>(R.id.serie_episode_season_list).setHasFixedSize(true)
        findViewById<VerticalGridView>(R.id.serie_episode_season_list).setAnimation(null)
        findViewById<VerticalGridView>(R.id.serie_episode_season_list).setItemAnimator(null)
        findViewById<VerticalGridView>(R.id.serie_episode_season_list).setAdapter(serieSeasonAdapter)
        findViewById<VerticalGridView>(R.id.serie_episode_season_list).scrollToPosition(0)
        serieSeasonAdapter!!.notifyDataSetChanged()
    }

    private fun loadEpisodeList(episodeList: ArrayList<SerieEpisode>) {
        this.serieEpisodeAdapter = SerieEpisodeAdapter(this, episodeList,
            this)
        serieEpisodeAdapter!!.setHasStableIds(true)
        findViewById<VerticalGridView>(R.id.serie_episode_list).setItemViewCacheSize(20)
        findViewById<VerticalGridView>(R.id.serie_episode_list).setHasFixedSize(true)
        findViewById<VerticalGridView>(R.id.serie_episode_list).setAnimation(null)
        findViewById<VerticalGridView>(R.id.serie_episode_list).setItemAnimator(null)
        findViewById<VerticalGridView>(R.id.serie_episode_list).setAdapter(serieEpisodeAdapter)

        // Scrolls to the episode whose id matches idEpisodeActive, e.g. a match at index 5 scrolls
        // to 5; no match (-1) and a match at index 0 both end at position 0.
        if(idEpisodeActive != null) {
            var index = episodeList.indexOfFirst { it.id == idEpisodeActive }

            if(index > 0) {
                findViewById<VerticalGridView>(R.id.serie_episode_list).scrollToPosition(index)
            }
            else {
                findViewById<VerticalGridView>(R.id.serie_episode_list).scrollToPosition(0)
            }
        }
        else {
            findViewById<VerticalGridView>(R.id.serie_episode_list).scrollToPosition(0)
        }

        serieEpisodeAdapter!!.notifyDataSetChanged()

        // Runs on every start and resume, so the listener added last time is dropped first.
        findViewById<VerticalGridView>(R.id.serie_episode_list).clearOnScrollListeners()
        findViewById<VerticalGridView>(R.id.serie_episode_list).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                // Image loads tagged "listSerieEpisode" are paused while the list settles after a
                // fling, and resumed when it is idle or being dragged.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE, RecyclerView.SCROLL_STATE_DRAGGING -> Picasso.get()
                            .resumeTag("listSerieEpisode")
                        else -> Picasso.get().pauseTag("listSerieEpisode")
                    }
                }
            })

    }

    /**
     * Joins the names with " • " between them and none after the last, e.g. ["Drama", "Ação"]
     * gives "Drama • Ação", one category gives just its name, and an empty list gives "".
     */
    private fun categoriesToString(categoryList: ArrayList<Category>): String {
        var categories = ""
        var i = 0
        for (category in categoryList) {
            categories += if(i < categoryList.size - 1) {
                "${category.name} • "
            }
            else {
                category.name
            }
            ++i
        }
        return categories
    }

    override fun onSeasonChange(seasonNumber: Int) {
        // Season and episode changes are forwarded to each other's adapter as
        // setSelected(seasonNumber), which keeps the two lists in step.
        serieEpisodeAdapter!!.setSelected(seasonNumber)
    }

    override fun onEpisodeChange(seasonNumber: Int) {
        serieSeasonAdapter!!.setSelected(seasonNumber)
    }

    override fun onEpisodeClick(episode: SerieEpisode) {
        val streamHistory: StreamHistory? = streamHistoryDAO.find(episode.id, activeProfile)

        // Resumes only when the saved progress is between 1 and 96 inclusive, e.g. 50 resumes at
        // the saved playerPosition; no history, a progress of 0 or one of 97 or more starts at
        // position 0.
        if(streamHistory != null && streamHistory.progress in 1..96) {
            showVodSeriePlayerView(episode, streamHistory.playerPosition)
        }
        else {
            showVodSeriePlayerView(episode)
        }
    }
}

/*
 * Shows a series' episodes as cards in a RecyclerView, drawing the row at selectedPos fully opaque
 * and dimming the others. Each bind fills the card from its SerieEpisode, loads the image through
 * Picasso, and asks StreamHistoryDAOImpl for the active profile's history to show watch progress.
 * The highlight moves in two ways. setSelected jumps to the first episode of a season and scrolls
 * there. Focus on, or a click of, a card image updates selectedPos and reports to the
 * SerieEpisodeListener.
 */
package com.calderel.kplayerbox.activities.priv.vod.serie

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.SerieEpisode
import com.calderel.kplayerbox.core.model.StreamHistory
import com.calderel.kplayerbox.prefs
import com.squareup.picasso.Picasso

class SerieEpisodeAdapter(
    private val context: Context,
    episodes: ArrayList<SerieEpisode>,
    serieEpisodeListener: SerieEpisodeListener
) : RecyclerView.Adapter<SerieEpisodeAdapter.ViewHolder>() {

    private val TAG = "SerieEpisodeAdapter"

    private var episodes: ArrayList<SerieEpisode> = ArrayList()
    private var serieEpisodeListener: SerieEpisodeListener
    /**
     * Index of the highlighted episode. Every change rebinds both the old and the new row through
     * notifyItemChanged, so both rows pick up the right alpha.
     */
    var selectedPos = 0
    /**
     * Set only in onAttachedToRecyclerView. Calling scrollToPosition or setSelected before the
     * adapter is attached throws UninitializedPropertyAccessException.
     */
    private lateinit var listView: RecyclerView
    private val streamHistoryDAO = StreamHistoryDAOImpl()
    /**
     * Read once when the adapter is built, so every history lookup uses this profile even if the
     * preference changes later.
     */
    private var activeProfile = prefs.getPrefInt("PROFILE_ACTIVE")

    init {
        this.serieEpisodeListener = serieEpisodeListener
        this.episodes = episodes
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_card_vod_serie_episode, parent, false)
        return ViewHolder(view, serieEpisodeListener)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        listView = recyclerView
    }

    fun scrollToPosition(position: Int) {
        listView.scrollToPosition(position)
    }

    override fun getItemId(position: Int): Long {
        return episodes[position].id.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        //  viewHolder style
        if (position == selectedPos)  {
            holder.itemView.alpha = 1.0f
        } else {
            holder.itemView.alpha = 0.7f
        }

        holder.title.text = episodes[position].title
        // For season 2, episode 5 this shows "S2:E5".
        holder.seasonAndNumber.text = "S" + episodes[position].season.toString() + ":E" + episodes[position].number.toString()
        if (episodes[position].img.isNotEmpty()) {
            Picasso.get()
                .load(episodes[position].img)
                .fit()
                .noFade()
                .tag("listSerieEpisode")
                .into(holder.img)
        } else {
            // Cancels any pending load aimed at this recycled ImageView, so an earlier episode's
            // image cannot land on it after it is cleared.
            Picasso.get().cancelRequest(holder.img)
            holder.img.setImageDrawable(null)
        }
        holder.description.text = episodes[position].description
        holder.duration.text = episodes[position].meta.duration

        //  find time history
        val history: StreamHistory? = streamHistoryDAO.find(episodes[position].id, activeProfile)
        if (history != null) {
            holder.progress.visibility = View.VISIBLE
            holder.progress.progress = history.progress
        } else {
            holder.progress.visibility = View.GONE
        }
    }

    fun setSelected(seasonNumber: Int) {
        var pos = getFirstEpisodePos(seasonNumber)
        // Compares against the index of the season's first episode. If the highlight is on the
        // third episode of season 1 (index 2), setSelected(1) moves it back to index 0.
        if (pos != selectedPos) {
            //  update viewHolder of old position
            notifyItemChanged(selectedPos)
            selectedPos = pos
            //  update viewHolder of actual position style
            notifyItemChanged(selectedPos)
            scrollToPosition(selectedPos)
        }
    }

    /**
     * Scans in list order and returns the index of the first episode with that season, or -1 when
     * no episode has it.
     */
    private fun getFirstEpisodePos(seasonNumber: Int): Int {
        var i = 0
        for(episode in episodes) {
            if (episode.season == seasonNumber) {
                return i
            }
            i++
        }
        return -1
    }

    override fun getItemCount(): Int {
        return episodes.size
    }

    /**
     * Declared inner so it can read and write the adapter's selectedPos and episodes. Only the
     * image view gets the focus and click listeners.
     */
    inner class ViewHolder(itemView: View, var serieEpisodeListener: SerieEpisodeListener) : RecyclerView.ViewHolder(itemView),
        View.OnFocusChangeListener, View.OnClickListener {

        //  view elements
        var img: ImageView = itemView.findViewById(R.id.card_vod_serie_episode_img)
        var seasonAndNumber: TextView = itemView.findViewById(R.id.card_vod_serie_episode_season_and_number)
        var title: TextView = itemView.findViewById(R.id.card_vod_serie_episode_title)
        var progress: ProgressBar = itemView.findViewById(R.id.card_vod_serie_episode_pg)
        var description: TextView = itemView.findViewById(R.id.card_vod_serie_episode_description)
        var duration: TextView = itemView.findViewById(R.id.card_vod_serie_episode_duration)

        init {
            img.onFocusChangeListener = this
            img.setOnClickListener(this)
        }

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // Posting defers the selection change until the current focus change has finished.
            // adapterPosition is checked inside the block because the holder may no longer be
            // bound by the time it runs.
            v.post {
                if (hasFocus) {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@post
                    // Focus returning to the already-selected card does nothing, so
                    // onEpisodeChange fires only when the selection really moves, and it carries
                    // that episode's season.
                    if (selectedPos != adapterPosition) {
                        notifyItemChanged(selectedPos)
                        selectedPos = adapterPosition
                        notifyItemChanged(selectedPos)
                        serieEpisodeListener.onEpisodeChange(episodes[selectedPos].season)
                    }
                }
            }
        }

        override fun onClick(v: View) {

            if (adapterPosition == RecyclerView.NO_POSITION) return

            // A click selects the card if focus has not already done so. Either way, the listener
            // receives the episode at the clicked position.
            if (selectedPos != adapterPosition) {
                notifyItemChanged(selectedPos)
                selectedPos = adapterPosition
                notifyItemChanged(selectedPos)
            }

            serieEpisodeListener.onEpisodeClick(episodes[selectedPos])
        }
    }
}

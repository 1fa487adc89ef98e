/*
 * Lists a series' seasons as buttons in a RecyclerView and highlights the row at selectedPos
 * through its activated state and full opacity. Each row shows the season number and its episode
 * count, and hides the shared layout's icon and progress bar. The highlight moves through
 * setSelected, which finds a season by number and scrolls to it, or through a row gaining focus,
 * which also reports the season number through onSeasonChange.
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
import com.calderel.kplayerbox.core.model.SerieSeason

class SerieSeasonAdapter(
    private val context: Context,
    seasons: ArrayList<SerieSeason>,
    serieEpisodeListener: SerieEpisodeListener
) : RecyclerView.Adapter<SerieSeasonAdapter.ViewHolder>() {

    private val TAG = "SerieSeasonAdapter"

    private var seasons: ArrayList<SerieSeason> = ArrayList()
    private var serieEpisodeListener: SerieEpisodeListener
    var selectedPos = 0
    /**
     * Set only in onAttachedToRecyclerView. Calling scrollToPosition or setSelected before the
     * adapter is attached throws UninitializedPropertyAccessException.
     */
    private lateinit var listView: RecyclerView

    init {
        this.serieEpisodeListener = serieEpisodeListener
        this.seasons = seasons
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_btn_vod, parent, false)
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
        return seasons[position].id.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Only the selected row is activated. Both this state and the alpha below are refreshed
        // whenever notifyItemChanged rebinds a row.
        holder.itemView.isActivated = (selectedPos == position)

        if(position == selectedPos)  {
            holder.itemView.alpha = 1.0f
        } else {
            holder.itemView.alpha = 0.7f
        }

        val seasonSize = seasons[position].numEpisodes
        // A season numbered 3 with 10 episodes shows "Temporada 3" and "10 episódios".
        holder.title.text = "Temporada " + seasons[position].number
        holder.subtitle.text = seasonSize.toString() + " episódios"
        holder.subtitle.visibility = View.VISIBLE
        holder.icon.visibility = View.GONE
        holder.progress.visibility = View.GONE
    }

    fun setSelected(seasonNumber: Int) {
        // Matches on the season's number field, not its list index. With seasons numbered 1, 2 and
        // 4, setSelected(4) selects position 2.
        var pos = getSeasonPos(seasonNumber)
        // Nothing happens if that season is already highlighted. Otherwise both rows are rebound
        // and the list scrolls to the new one.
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
     * Index of the season whose number matches, or -1.
     */
    private fun getSeasonPos(number: Int): Int {
        var i = 0
        for(season in seasons) {
            if (season.number == number) {
                return i
            }
            i++
        }
        return -1
    }

    override fun getItemCount(): Int {
        return seasons.size
    }

    /**
     * Declared inner so focus handling writes the adapter's selectedPos directly. The listener is
     * attached to the whole row view.
     */
    inner class ViewHolder(itemView: View, var serieEpisodeListener: SerieEpisodeListener) : RecyclerView.ViewHolder(itemView),
        View.OnFocusChangeListener {

        //  view elements
        var icon: ImageView = itemView.findViewById(R.id.img_vod_icon)
        var title: TextView = itemView.findViewById(R.id.btn_vod_title)
        var progress: ProgressBar = itemView.findViewById(R.id.pg_vod)
        var subtitle: TextView = itemView.findViewById(R.id.btn_vod_subtitle)

        init {
            itemView.onFocusChangeListener = this
        }

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // Checked before posting and again inside the posted block, because the holder can be
            // unbound between focus arriving and the block running.
            if (adapterPosition == RecyclerView.NO_POSITION) return

            v.post {
                if (hasFocus) {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@post
                    // Only a real move of the selection rebinds rows and calls onSeasonChange,
                    // which passes the focused season's number rather than its position.
                    if (selectedPos != adapterPosition) {
                        notifyItemChanged(selectedPos)
                        selectedPos = adapterPosition
                        notifyItemChanged(adapterPosition)
                        serieEpisodeListener.onSeasonChange(seasons[selectedPos].number)
                    }
                }
            }
        }
    }
}

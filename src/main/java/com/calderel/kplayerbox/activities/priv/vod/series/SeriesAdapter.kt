/*
 * Binds series to poster cards in a RecyclerView and forwards clicks to a SeriesListener. The
 * focused card is kept at full opacity and the others are dimmed, using selectedPos, which is
 * shared between the holders and onBindViewHolder. When parental control is on, cards rated 18
 * show a fixed adult-content drawable instead of their own image.
 */
package com.calderel.kplayerbox.activities.priv.vod.series

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.model.Serie
import com.calderel.kplayerbox.prefs
import com.squareup.picasso.Picasso

class SeriesAdapter(
    private var series: ArrayList<Serie>,
    private val seriesListener: SeriesListener
) : RecyclerView.Adapter<SeriesAdapter.ViewHolder>() {

    private val TAG = "SeriesAdapter"
    /**
     * Starts at 0, so the first card is drawn at full opacity before anything gets focus.
     */
    private var selectedPos = 0
    /**
     * Read once when the adapter is created, so a later change to the preference needs a new
     * adapter.
     */
    private var parentalControlStatus: Boolean = prefs.getPrefBoolean("PARENTAL_CONTROL_STATUS")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_card_vod_movie, parent, false)
        return ViewHolder(view, seriesListener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (position == selectedPos)
            holder.itemView.alpha = 1.0f
        else
            holder.itemView.alpha = 0.7f

        holder.title.text = series[position].name

        // Only age exactly 18 is replaced, so a series rated 16 still shows its own poster.
        if (parentalControlStatus && series[position].age == 18) {
            Picasso.get()
                .load(R.drawable.conteudo_adulto)
                .resize(
                    150,
                    250
                )
                .centerCrop()
                .noFade()
                .into(holder.banner)
        } else {
            if (series[position].img.isNotEmpty())
                Picasso.get()
                    .load(series[position].img)
                    .resize(
                        150,
                        250
                    )
                    .centerCrop()
                    .noFade()
                    .into(holder.banner)
            else {
                // A recycled holder may still have a load running for its previous item, so the
                // load is cancelled before the image is cleared.
                Picasso.get().cancelRequest(holder.banner)
                holder.banner.setImageDrawable(null)
            }
        }
    }

    override fun getItemCount(): Int {
        return series.size
    }

    override fun getItemId(position: Int): Long {
        return series[position].id.toLong()
    }

    /**
     * Declared inner so it can read and update the adapter's selectedPos and series.
     */
    inner class ViewHolder(itemView: View, private val seriesListener: SeriesListener)
        : RecyclerView.ViewHolder(itemView),
        View.OnFocusChangeListener,
        View.OnClickListener {

        val banner : ImageView = itemView.findViewById(R.id.image)
        val title : TextView = itemView.findViewById(R.id.title)

        init {
            itemView.setOnClickListener(this)
            itemView.onFocusChangeListener = this
        }

        override fun onFocusChange(v: View?, hasFocus: Boolean) {

            // NO_POSITION occurs while the holder is being removed or laid out, and indexing
            // series with it would fail.
            if (adapterPosition == RecyclerView.NO_POSITION) return

            if (hasFocus && selectedPos != adapterPosition) {
                // Both the new and the old card are redrawn so their opacity swaps. For example,
                // when focus moves from 2 to 5, row 5 is rebound at 1.0 and row 2 at 0.7, because
                // selectedPos is updated before the rebinds run.
                notifyItemChanged(adapterPosition)
                notifyItemChanged(selectedPos)
                selectedPos = adapterPosition
            }
        }

        override fun onClick(v: View?) {

            if (adapterPosition == RecyclerView.NO_POSITION) return

            // Looks up the Serie by its current adapter position, which stays correct after items
            // move.
            seriesListener.onSerieClick(series[adapterPosition])
        }
    }
}

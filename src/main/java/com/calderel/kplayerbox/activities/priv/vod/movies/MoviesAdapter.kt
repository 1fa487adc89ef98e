/*
 * Shows one horizontal row of movie cards, loading each poster with Picasso and passing clicks to
 * a MoviesListener. Focus drives a single highlighted card: the view holder stores the focused
 * position in selectedPos and asks for rebinds, and binding gives that position full opacity and
 * every other card 0.7.
 */
package com.calderel.kplayerbox.activities.priv.vod.movies

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.model.Movie
import com.calderel.kplayerbox.prefs
import com.squareup.picasso.Picasso

class MoviesAdapter(
    private var movies: ArrayList<Movie>,
    private val moviesListener: MoviesListener
) : RecyclerView.Adapter<MoviesAdapter.ViewHolder>() {
    private val TAG = "MoviesAdapter"
    /**
     * Starts at 0, so the first card is drawn highlighted before any card gains focus.
     */
    private var selectedPos = 0
    /**
     * Read once when the adapter is built, so a later change to the preference only affects
     * adapters created afterwards.
     */
    private var parentalControlStatus: Boolean = prefs.getPrefBoolean("PARENTAL_CONTROL_STATUS")

    inner class ViewHolder(
        itemView: View,
        private val moviesListener: MoviesListener
    ) : RecyclerView.ViewHolder(itemView), View.OnFocusChangeListener, View.OnClickListener {
        val banner: ImageView = itemView.findViewById(R.id.image)
        val title: TextView = itemView.findViewById(R.id.title)

        init {
            itemView.let {
                it.setOnClickListener(this)
                it.onFocusChangeListener = this
            }
        }

        override fun onClick(v: View?) {
            // A holder that is being removed or not yet laid out reports NO_POSITION, which is not
            // a valid index into movies.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            moviesListener.onMovieClick(movies[adapterPosition])
        }

        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (adapterPosition == RecyclerView.NO_POSITION) return

            // Both the newly focused card and the previously highlighted one are marked changed,
            // so onBindViewHolder recomputes their alpha against the updated selectedPos.
            if (hasFocus) if (selectedPos != adapterPosition) {
                notifyItemChanged(adapterPosition)
                notifyItemChanged(selectedPos)
                selectedPos = adapterPosition
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_card_vod_movie,
                parent, false),
            moviesListener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder){
            if (position == selectedPos)
                itemView.alpha = 1f
            else
                itemView.alpha = 0.7f
            title.text = movies[position].title
            // Titles with age exactly 18 get a fixed placeholder when parental control is on.
            // Otherwise the poster URL is loaded. An empty URL cancels any pending load and clears
            // the image, so a recycled card does not keep an earlier poster.
            if(parentalControlStatus && movies[position].age == 18) Picasso.get().load(R.drawable.conteudo_adulto).resize(150, 250).centerCrop().noFade().into(banner)
            else if(movies[position].img.isNotEmpty()) Picasso.get().load(movies[position].img).fit().noFade().into(banner)
            else { Picasso.get().cancelRequest(banner); banner.setImageDrawable(null) }
        }
    }

    override fun getItemCount(): Int = movies.size
    /**
     * These ids act as stable ids because MoviesCategoryAdapter calls setHasStableIds(true) on
     * each row adapter.
     */
    override fun getItemId(position: Int): Long = movies[position].id.toLong()

}

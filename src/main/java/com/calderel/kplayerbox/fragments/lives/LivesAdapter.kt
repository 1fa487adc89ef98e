package com.calderel.kplayerbox.fragments.lives

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.model.Live
import com.squareup.picasso.Picasso

/**
 * The list passed in is kept as the same object, not copied, so this adapter and the caller share
 * its items.
 */
class LivesAdapter(lives: ArrayList<Live>, private val livesListener: LivesListener) : RecyclerView.Adapter<LivesAdapter.ViewHolder>() {

    val TAG = "LivesAdapter"
    private var lives = ArrayList<Live>()
    var selectedPos = RecyclerView.NO_POSITION

    init {
        this.lives = lives
        // Stable ids let RecyclerView match views to items across updates, so each Live id must be
        // unique within the list.
        setHasStableIds(true)
    }

    //=============================================================================
    // Return the number of items available
    //=============================================================================
    override fun getItemCount(): Int {
        return lives.size
    }

    //=============================================================================
    // Return the stable id of the item
    //=============================================================================
    override fun getItemId(position: Int): Long {
        return lives[position].id.toLong()
    }

    //=============================================================================
    // Create the viewholder that holds the list item
    //=============================================================================
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.layout_card_live_2, parent, false)
        return ViewHolder(view, livesListener)
    }

    //=============================================================================
    // Setup the viewholder's properties
    //=============================================================================
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The selected and activated flags are set here for the position last clicked, and cleared
        // for every other position a recycled view is bound to.
        holder.itemView.isSelected = selectedPos == position
        holder.itemView.isActivated = selectedPos == position

        holder.name.text = lives[position].title

        // With an empty logo, no image load is started for this item, and a recycled view drops
        // the previous item's logo and its pending load.
        if(lives[position].logo.isNotEmpty()) {
            // The "LivesFragment" tag lets the fragment's scroll listener pause and resume these
            // loads together. Resizing to 130x100 keeps the decoded bitmaps small.
            Picasso.get().load(lives[position]
                .logo).resize(130, 100).noFade().tag("LivesFragment").into(holder.logo)
        } else {
            Picasso.get().cancelRequest(holder.logo)
            holder.logo.setImageDrawable(null)
        }
    }

    //=============================================================================
    // Nested component's item view holder class
    //=============================================================================
    inner class ViewHolder(itemView: View, val livesListener: LivesListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var name: TextView = itemView.findViewById(R.id.lbl_lives_title)
        var logo: ImageView = itemView.findViewById(R.id.img_lives_logo)
        var card: MaterialCardView = itemView.findViewById(R.id.card_lives_channel)

        init {
            card.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The position is NO_POSITION while the item is being removed or laid out, and
            // indexing lives with it would throw.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // This position is remembered so that onBindViewHolder marks the item when it is next
            // bound.
            selectedPos = adapterPosition
            livesListener.onLiveClick(lives[selectedPos])
        }
    }

}

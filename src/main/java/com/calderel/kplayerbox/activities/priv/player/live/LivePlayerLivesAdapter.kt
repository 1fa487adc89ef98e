/*
 * Shows live channels in a RecyclerView, each row with its number, title, logo, favorite and lock
 * icons, and the current and next programme from the EPG cache. The adapter keeps selectedPos, the
 * row highlighted through isSelected, apart from focusedPos and focusedLive, the row that last
 * gained focus. ViewHolder receives clicks, long clicks and focus changes, updates these positions
 * and forwards clicks to the LivePlayerListener.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.helper.ServiceHelper
import com.calderel.kplayerbox.core.model.Live
import com.squareup.picasso.Picasso

class LivePlayerLivesAdapter(
    private val context: Context,
    liveId: Int,
    var lives: ArrayList<Live>,
    private val mOnLivePlayerListener: LivePlayerListener
) : RecyclerView.Adapter<LivePlayerLivesAdapter.ViewHolder>() {
    val TAG = "LivePlayerLivesAdapter"
    var selectedPos  = RecyclerView.NO_POSITION
    var focusedPos   = RecyclerView.NO_POSITION
    /**
     * Set from lives in init; filterList leaves it unchanged when given an empty list.
     */
    var focusedLive  : Live


    /**
     * lives must contain an item whose id equals liveId, otherwise indexOfFirst returns -1 and
     * lives[-1] throws. Focus starts on the selected row.
     */
    init {
        this.selectedPos = lives.indexOfFirst { item -> item.id == liveId }
        this.focusedPos  = selectedPos
        this.focusedLive = lives[focusedPos]
    }

    /**
     * The old row is rebound before selectedPos moves so its highlight clears, then the new row is
     * rebound. Focus follows the selection, and the same id precondition as init applies.
     */
    fun setSelectedLive(liveId: Int){
        notifyItemChanged(selectedPos)
        selectedPos = lives.indexOfFirst { item -> item.id == liveId }
        focusedPos  = selectedPos
        this.focusedLive = lives[focusedPos]
        notifyItemChanged(selectedPos)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_card_live_player, parent, false)
        return ViewHolder(view,mOnLivePlayerListener)
    }

    override fun getItemCount(): Int {
        return lives.size
    }

    override fun getItemId(position: Int): Long {
        return lives[position].id.toLong()
    }

    /**
     * Each branch sets every view it touches, because recycled holders still carry the previous
     * row's icons, alpha and texts.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.isSelected = selectedPos == position
        holder.name.text = lives[position].title
        holder.number.text = lives[position].number.toString()
        // An alpha of 0.5 marks an active flag, and 0.1 leaves the outlined icon faint.
        if (lives[position].favorite){
            holder.logoFavorite.setImageResource(R.drawable.ic_star_white_24dp)
            holder.logoFavorite.alpha = 0.5f
        }else{
            holder.logoFavorite.setImageResource(R.drawable.ic_star_border_white_24dp)
            holder.logoFavorite.alpha = 0.1f
        }
        if (lives[position].lock){
            holder.logoLock.setImageResource(R.drawable.ic_lock_white_24dp)
            holder.logoLock.alpha = 0.5f
        }else{
            holder.logoLock.setImageResource(R.drawable.ic_lock_open_white_24dp)
            holder.logoLock.alpha = 0.1f
        }
        // Programmes are looked up by channel title. Index 0 is shown as the current programme
        // with its progress, and index 1 as the next one.
        val epgActualAndNext = CacheManager.getEpgActualAndNext(lives[position].title)

        if (epgActualAndNext.programme.size > 0) {
            holder.actualProgram.text  = epgActualAndNext.programme[0].title
            holder.actualProgramProgress.progress = ServiceHelper.getProgramProgress(epgActualAndNext.programme[0])
            holder.actualProgramProgress.visibility = View.VISIBLE
            if (epgActualAndNext.programme.size > 1) {
                holder.nextProgram.text = epgActualAndNext.programme[1].title
            }else{
                holder.nextProgram.text = ""
            }
        }else{
            holder.actualProgram.text = ""
            holder.nextProgram.text    = ""
            // INVISIBLE keeps the bar's space in the layout, so rows keep the same height.
            holder.actualProgramProgress.visibility = View.INVISIBLE
        }



            // The shared tag groups these logo requests so Picasso can pause or cancel them
            // together.
            Picasso.get().load(lives[position].logo)
                    .resize(70, 60)
                    .noFade()
                    .tag("listPlayerLiveLives")
                    .into(holder.logo)

    }

    inner class ViewHolder(
        itemView: View,
        var onLivePlayerListener: LivePlayerListener
    ) : RecyclerView.ViewHolder(itemView),View.OnClickListener,View.OnLongClickListener, View.OnFocusChangeListener {
        var logo                   : ImageView         = itemView.findViewById(R.id.img_live_player_logo)
        var name                   : TextView          = itemView.findViewById(R.id.lbl_live_player_title)
        var number                 : TextView          = itemView.findViewById(R.id.lbl_live_player_number)
        var actualProgramProgress  : ProgressBar       = itemView.findViewById(R.id.lbl_live_player_actual_program_progress)
        var actualProgram          : TextView          = itemView.findViewById(R.id.lbl_live_player_actual_program)
        var nextProgram            : TextView          = itemView.findViewById(R.id.lbl_live_player_next_program)
        var logoFavorite           : ImageView         = itemView.findViewById(R.id.img_live_player_favorite_status)
        var logoLock               : ImageView         = itemView.findViewById(R.id.img_live_player_lock_status)



        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
            itemView.onFocusChangeListener = this
        }
        override fun onClick(v: View) {
            // adapterPosition is NO_POSITION while the row is being removed or the data is
            // reloading. Going on would index lives with -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // The listener is called even when the row was already selected. focusedPos is not
            // changed here.
            if (selectedPos != adapterPosition){
                notifyItemChanged(selectedPos)
                selectedPos = adapterPosition
                notifyItemChanged(selectedPos)
            }
            onLivePlayerListener.onLiveClick(lives[selectedPos],selectedPos)
        }

        /**
         * Returning true consumes the long press, so no click follows it.
         */
        override fun onLongClick(v: View): Boolean {
            if (adapterPosition == RecyclerView.NO_POSITION) return true
            onLivePlayerListener.onLiveLongClick(adapterPosition,lives[adapterPosition])
            return true
        }

        /**
         * Only gaining focus updates focusedPos. Losing focus keeps the last focused live.
         */
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (adapterPosition == RecyclerView.NO_POSITION) return

            if (hasFocus && focusedPos != adapterPosition){
                focusedPos = adapterPosition
                this@LivePlayerLivesAdapter.focusedLive = lives[focusedPos]
            }
        }

    }

    /**
     * Selection and focus reset to row 0 even when the new list is empty.
     */
    fun filterList(filtredList: ArrayList<Live>) {
        lives       = filtredList
        selectedPos = 0
        focusedPos  = 0
        filtredList.firstOrNull()?.let { focusedLive = it }
        notifyDataSetChanged()
    }

}

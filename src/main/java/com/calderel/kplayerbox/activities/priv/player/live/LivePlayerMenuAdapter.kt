/*
 * Shows the live player's menu buttons, each with a title and icon, and highlights the one at
 * selectedPos. A click moves the highlight to the tapped row and calls notifyListeners on that
 * button with its position, and updateList swaps in a new button list.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.model.LiveMenuButton

class LivePlayerMenuAdapter (private val context  : Context,private var buttons  : ArrayList<LiveMenuButton>) :
        RecyclerView.Adapter<LivePlayerMenuAdapter.ViewHolder>() {

    var selectedPos = 0
    private val TAG: String = "LivePlayerMenuButtonAdapter"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_btn_live_menu, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.isSelected = selectedPos == position
        holder.title.text = buttons[position].text
        holder.icon.setImageResource(buttons[position].icon)
    }

    override fun getItemCount(): Int {return buttons.size}

    /**
     * Item ids are positions, so an id names a slot in the list rather than a particular button.
     */
    override fun getItemId(position: Int): Long {return position.toLong()}

    inner class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var title   : TextView  = itemView.findViewById(R.id.btn_live_menu_title)
        var subtitle: TextView  = itemView.findViewById(R.id.btn_live_menu_subtitle)
        var icon    : ImageView = itemView.findViewById(R.id.img_live_menu_icon)

        init {
            itemView.setOnClickListener(this)
        }
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // The old row is rebound first so its highlight clears, then the new row is drawn as
            // selected.
            if (selectedPos != adapterPosition){
                notifyItemChanged(selectedPos)
                selectedPos = adapterPosition
                notifyItemChanged(selectedPos)
            }
            // selectedPos equals adapterPosition here, so the tapped button receives its own
            // position.
            buttons[selectedPos].notifyListeners(adapterPosition)

        }
    }

    /**
     * selectedPos is kept as it is, so the highlight stays on the same index in the new list.
     */
    fun updateList(buttons: ArrayList<LiveMenuButton>) {
        this.buttons  = buttons
        notifyDataSetChanged()
    }


}

/*
 * Shows a list of VodButton entries as clickable rows, each with an icon, a title and an optional
 * progress bar, and tracks which row was clicked last. The list comes in at construction or is
 * swapped later by updateList, and onBindViewHolder fills each recycled row from it. Each row's
 * ViewHolder handles its own click by moving selectedPos and then calling notifyListeners on the
 * chosen VodButton.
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
import com.calderel.kplayerbox.core.model.VodButton

class SerieButtonAdapter(context: Context, buttons: ArrayList<VodButton>) :
    RecyclerView.Adapter<SerieButtonAdapter.ViewHolder>() {
    private val TAG = "SerieButtonAdapter"

    private val context: Context = context
    private var buttons: ArrayList<VodButton> = arrayListOf()
    /**
     * Index of the last clicked row, starting at 0; only the ViewHolder click handler moves it.
     */
    var selectedPos: Int = 0

    init {
        this.buttons = buttons
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SerieButtonAdapter.ViewHolder
    {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_btn_vod, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: SerieButtonAdapter.ViewHolder, position: Int)
    {
        holder.title.text = buttons[position].text
        holder.icon.setImageResource(buttons[position].icon)

        // Rows are recycled, so the GONE branch is needed to hide a bar left visible by an earlier
        // item; a progress of 0 or less hides the bar.
        if (buttons[position].progress > 0) {
            holder.progress.visibility = View.VISIBLE
            holder.progress.setProgress(buttons[position].progress)
        }
        else {
            holder.progress.visibility = View.GONE
        }
    }

    fun updateList(buttons: ArrayList<VodButton>) {
        // Replaces the list reference rather than copying into the old list, then rebinds every
        // row.
        this.buttons = buttons
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = buttons.size
    /**
     * Ids equal positions, so the id tied to an item changes whenever the list is reordered.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var icon : ImageView = itemView.findViewById(R.id.img_vod_icon)
        var title: TextView = itemView.findViewById(R.id.btn_vod_title)
        var progress: ProgressBar = itemView.findViewById(R.id.pg_vod)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // A click that arrives while the row has no adapter position is ignored.
            if(adapterPosition == RecyclerView.NO_POSITION) return

            /**
             * Atualizando visualmente o layout com a seleção atual
             */
            if(selectedPos != adapterPosition) {
                // The old and the new position are both notified so that both rows rebind; the
                // listeners below fire on every click, including a repeat click on the same row.
                notifyItemChanged(selectedPos)
                selectedPos = adapterPosition
                notifyItemChanged(selectedPos)
            }

            buttons[selectedPos].notifyListeners()
        }
    }
}

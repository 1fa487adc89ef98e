/*
 * Shows a list of video action buttons, each with a title, an icon and an optional progress bar,
 * and tracks one selected position. A click moves the selection, asks the list to rebind the old
 * and new rows, then calls notifyListeners on the chosen button. updateList swaps the whole
 * backing list and rebinds every row.
 */
package com.calderel.kplayerbox.activities.priv.vod.movie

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

class MovieButtonAdapter(private val context: Context, buttons: ArrayList<VodButton>) :
    RecyclerView.Adapter<MovieButtonAdapter.ViewHolder>() {

    private val TAG = "MovieBtnAdapter"
    private var buttons: ArrayList<VodButton> = ArrayList()
    /**
     * Index into buttons of the last clicked row, starting at the first row; it is public, so
     * callers can read or set it.
     */
    public var selectedPos: Int = 0

    init {
        this.buttons = buttons
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var title: TextView = itemView.findViewById(R.id.btn_vod_title)
        var icon: ImageView = itemView.findViewById(R.id.img_vod_icon)
        var progress: ProgressBar = itemView.findViewById(R.id.pg_vod)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // A holder whose row was removed, or is not laid out yet, reports NO_POSITION (-1),
            // which cannot be used as an index into buttons.
            if (adapterPosition == RecyclerView.NO_POSITION) return

            // Example: with selectedPos 0 and a click on row 2, rows 0 and 2 are rebound and
            // selectedPos becomes 2. Clicking row 2 again skips the rebind but still notifies the
            // listeners below.
            if (selectedPos != adapterPosition) {
                notifyItemChanged(selectedPos)
                selectedPos = adapterPosition
                notifyItemChanged(selectedPos)
            }

            buttons[selectedPos].notifyListeners()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_btn_vod, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = buttons[position].text
        holder.icon.setImageResource(buttons[position].icon)

        // Only a positive progress shows the bar; 0 or a negative value hides it with GONE so it
        // takes no space. The else branch is needed because recycled holders may still show the
        // bar from an earlier row.
        if (buttons[position].progress > 0) {
            holder.progress.visibility = View.VISIBLE
            holder.progress.progress = buttons[position].progress
        } else
            holder.progress.visibility = View.GONE
    }

    fun updateList(buttons: ArrayList<VodButton>) {
        this.buttons = buttons
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return buttons.size
    }

    /**
     * The position itself is the id, so an id belongs to a row slot rather than to a particular
     * button.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}

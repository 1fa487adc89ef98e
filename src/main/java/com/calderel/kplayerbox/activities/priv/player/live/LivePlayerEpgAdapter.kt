/*
 * Lists a channel's programmes with an "HH:mm - HH:mm" time range, and marks and focuses the one
 * airing now. filterList swaps in a new list, picks the airing row against the current clock, and
 * rebinds every row. While binding, the airing row is marked and takes focus.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.model.Program

import java.text.SimpleDateFormat
import java.util.Locale

class LivePlayerEpgAdapter(private val context: Context) :
    RecyclerView.Adapter<LivePlayerEpgAdapter.ViewHolder>() {
    var selectedPos = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_card_program, parent, false)
        return ViewHolder(v)
    }

    fun filterList(filtredList: ArrayList<Program>) {
        // Kotlin's != compares contents, so a new list holding equal programmes is ignored and the
        // selection is not recomputed.
        if (filtredList != programs) {
            val time = System.currentTimeMillis()
            programs = filtredList
            // With no programme airing now, no row is marked.
            selectedPos = RecyclerView.NO_POSITION
            for (i in filtredList.indices) {
                // Bounds are strict, e.g. at 10:00 exactly a 10:00–11:00 programme is not marked;
                // the earliest matching index wins.
                if (filtredList[i].start < time && filtredList[i].stop > time) {
                    selectedPos = i
                    break
                }
            }
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return programs.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.isSelected = selectedPos == position
        holder.itemView.isActivated = selectedPos == position
        // Focus jumps to the airing row whenever it is bound, such as after a list swap or when
        // scrolled back into view.
        if (selectedPos == position) holder.itemView.requestFocus()
        holder.title.setText(programs[position].title)
        holder.time.setText(
            String.format(
                "%s - %s",
                simpleDateFormat.format(programs[position].start),
                simpleDateFormat.format(programs[position].stop)
            )
        )
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById<View>(R.id.lbl_program_title) as TextView
        var time: TextView

        init {
            time = itemView.findViewById<View>(R.id.lbl_program_time) as TextView
        }
    }

    private val TAG = "LivePlayerEpgAdapter"
    private var programs: ArrayList<Program> = ArrayList<Program>()
    /**
     * Fixed English locale and a 24-hour pattern, e.g. "09:05 - 10:30", applied to the same
     * millisecond values filterList compares.
     */
    private val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
}

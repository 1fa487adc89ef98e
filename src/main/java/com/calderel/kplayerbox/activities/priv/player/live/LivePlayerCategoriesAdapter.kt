package com.calderel.kplayerbox.activities.priv.player.live

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.type.CategoryType

class LivePlayerCategoriesAdapter(
    private val context: Context,
    categories: ArrayList<Category>,
    onLivePlayerListener: LivePlayerListener
) : RecyclerView.Adapter<LivePlayerCategoriesAdapter.ViewHolder>() {
    var selectedPos = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_card_category, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return if (categories.size > 0) {
            categories.size
        } else 0
    }

    override fun getItemId(position: Int): Long {
        return categories.get(position).id.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Both flags follow selection, so the row layout can react to either state.
        holder.itemView.isSelected = selectedPos == position
        holder.itemView.isActivated = selectedPos == position
        holder.name.setText(categories.get(position).name)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnFocusChangeListener,
        View.OnClickListener {
        var name: TextView

        override fun onClick(v: View?) {
            // A holder with no bound position cannot index categories, so the event is dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            if (selectedPos != adapterPosition) {
                notifyItemChanged(selectedPos)
                selectedPos = adapterPosition
                notifyItemChanged(selectedPos)
                mOnLivePlayerListener.onCategoryChange(categories[selectedPos])
            }
            // Sent even when the clicked row was already selected, so a repeat click still reaches
            // the listener.
            mOnLivePlayerListener.onCategoryClick(selectedPos)
        }

        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // Deferred to the view's message queue, and adapterPosition is read again when the
            // posted block runs; losing focus changes nothing.
            v!!.post {
                if (hasFocus) {
                    if (selectedPos != adapterPosition) {
                        notifyItemChanged(selectedPos)
                        selectedPos = adapterPosition
                        notifyItemChanged(selectedPos)
                        mOnLivePlayerListener.onCategoryChange(categories[selectedPos])
                    }
                }
            }
        }

        init {
            name = itemView.findViewById<View>(R.id.lbl_category_name) as TextView
            itemView.setOnClickListener(this)
            itemView.onFocusChangeListener = this
        }
    }

    val TAG = "LivePlayerCategoriesAdapter"
    private var categories: ArrayList<Category> = ArrayList<Category>()
    private var mOnLivePlayerListener: LivePlayerListener
    /**
     * Finds the position by category id; the old row is rebound first so its highlight clears.
     * An id not in the list selects the leading entry.
     */
    fun setSelectedCategory(idCategory: Int) {
        // Calling setSelectedCategory(-1) rebinds the current row, then selects index 0 unless
        // some category has id -1.
        notifyItemChanged(selectedPos)
        var index: Int = 0
        for (i in 0 until categories.size) {
            if (categories.get(i).id == idCategory) {
                index = i
                break
            }
        }
        selectedPos = index
        notifyItemChanged(selectedPos)
        mOnLivePlayerListener.onCategoryChange(categories[selectedPos])
    }

    fun resetSelectedCategory() {
        setSelectedCategory(-1)
    }

    init {
        // Copied so the insertion below leaves the caller's list untouched; each caller index
        // shifts by one, e.g. the caller's item 2 shows at position 3.
        this.categories = ArrayList(categories)
        this.categories.add(0, Category("Todos", 0, false, true, CategoryType.ALL))
        mOnLivePlayerListener = onLivePlayerListener
    }
}

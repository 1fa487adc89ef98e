/*
 * Shows categories as a single-selection list, keeps the chosen row in selectedPos and marks it
 * through the row's selected state. A click or a focus gain on a row moves the selection. The old
 * and new positions are both passed to notifyItemChanged, so onBindViewHolder redraws both
 * highlights, and then the listener gets the new category. The constructor copies the list and
 * reports its first category at once, so the list must not be empty.
 */
package com.calderel.kplayerbox.activities.priv.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.model.Category

class SearchCategoryAdapter(categories: ArrayList<Category>, private val searchListener: SearchListener) :
        RecyclerView.Adapter<SearchCategoryAdapter.ViewHolder>() {

    /**
     * Index of the highlighted row. It starts at 0 to match the category reported from init.
     * SearchCategoryVerticalGridView reads it to decide when an up move may leave the list.
     */
    var selectedPos = 0
    private var categories = ArrayList<Category>()
    companion object {
        private const val TAG = "SearchCategoryAdapter"
    }

    init {
        // The list is copied, so later changes to the caller's list do not shift positions or ids
        // here.
        this.categories = ArrayList(categories)
        // Ids come from each category's id in getItemId, so two categories with the same id would
        // clash.
        setHasStableIds(true)

        // Set the default selected category
        searchListener.onCategoryChange(categories[0])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_search_category, parent, false))
    }

    override fun getItemCount(): Int {
        return this.categories.size
    }

    override fun getItemId(position: Int): Long {
        return this.categories[position].id.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every bind sets the selected state, so a recycled row never keeps an old highlight.
        holder.itemView.isSelected = selectedPos == position
        holder.name.text = this.categories[position].name
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnFocusChangeListener, View.OnClickListener {

        var name: TextView = itemView.findViewById(R.id.search_category_lbl_name)

        init {
            itemView.setOnClickListener(this)
            itemView.onFocusChangeListener = this
        }

        override fun onClick(v: View?) {
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            } else {
                // Clicking the row that is already selected does nothing, so the listener never
                // gets the same category twice in a row.
                if (selectedPos != adapterPosition) {
                    notifyItemChanged(selectedPos)
                    selectedPos = adapterPosition
                    notifyItemChanged(selectedPos)
                    searchListener.onCategoryChange(categories[adapterPosition])
                }
            }
        }

        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            } else {
                // The update is posted, so it runs after the current focus callback returns.
                // Losing focus changes nothing, because hasFocus is checked inside.
                v!!.post {
                    if (hasFocus && selectedPos != adapterPosition) {
                        notifyItemChanged(selectedPos)
                        selectedPos = adapterPosition
                        notifyItemChanged(selectedPos)
                        searchListener.onCategoryChange(categories[adapterPosition])
                    }
                }
            }
        }
    }
}

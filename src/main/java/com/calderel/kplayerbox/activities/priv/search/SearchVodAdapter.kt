/*
 * Shows search results as cards with a title, a type name and a poster that Picasso loads into a
 * 150 by 200 centre crop. When parental control was on at construction, vods with age 18 show a
 * fixed drawable instead of their own image. filterList replaces the whole list, clears the
 * selection and tells the listener. A click records the position and passes the vod to the
 * listener.
 */
package com.calderel.kplayerbox.activities.priv.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.model.Vod
import com.calderel.kplayerbox.core.type.VodType
import com.calderel.kplayerbox.prefs
import com.squareup.picasso.Picasso

class SearchVodAdapter(private val searchListener: SearchListener) : RecyclerView.Adapter<SearchVodAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "SearchVodAdapter"
    }

    var selectedPos = 0
    private var vods = ArrayList<Vod>()
    /**
     * Read only once in init, so a later change to the preference needs a new adapter.
     */
    private var parentalControlStatus: Boolean = false

    init {
        parentalControlStatus = prefs.getPrefBoolean("PARENTAL_CONTROL_STATUS")
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_card_vod_search_2, parent, false)
        return ViewHolder(view, searchListener)
    }

    override fun getItemCount(): Int {
        return vods.size
    }

    override fun getItemId(position: Int): Long {
        return vods[position].id.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = vods[position].title
        // When nameOf returns null the type text is cleared, so a recycled holder never keeps the
        // previous item's type.
        holder.type.text = VodType.nameOf(vods[position].type) ?: ""

        // Only age exactly 18 is hidden, and only while the flag is true. An age-17 vod, or any
        // vod with the flag off, loads its own img.
        if (parentalControlStatus && vods[position].age == 18) {
            Picasso.get()
                    .load(R.drawable.conteudo_adulto)
                    .resize(150, 200)
                    .centerCrop()
                    .noFade()
                    .into(holder.img)
        } else {
            Picasso.get()
                    .load(vods[position].img)
                    .resize(150, 200)
                    .centerCrop()
                    .noFade()
                    .into(holder.img)
        }
    }

    inner class ViewHolder(itemView: View, searchListener: SearchListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var title: TextView = itemView.findViewById(R.id.card_2_vod_search_title)
        var type: TextView = itemView.findViewById(R.id.card_2_vod_search_type)
        var img: ImageView = itemView.findViewById(R.id.card_2_vod_search_img)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (adapterPosition==RecyclerView.NO_POSITION) {
                return
            } else {
                // Only the position is recorded. No rows are rebound, so no highlight changes.
                if (selectedPos != adapterPosition) selectedPos = adapterPosition
                searchListener.onVodClick(vods[adapterPosition])
            }
        }
    }

    fun filterList(filtredList: ArrayList<Vod>) {
        this.vods = filtredList
        // NO_POSITION means no result is chosen after a new filter. notifyDataSetChanged rebinds
        // every row because the whole list changed.
        selectedPos = RecyclerView.NO_POSITION
        notifyDataSetChanged()
        // The listener is called after the new list is in place, so it sees the new item count.
        searchListener.onListChanged()
    }
}

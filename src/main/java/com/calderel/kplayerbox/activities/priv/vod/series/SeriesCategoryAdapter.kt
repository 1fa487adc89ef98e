/*
 * Builds the rows of a vertical list of series categories, where each row holds its own horizontal
 * grid backed by a SeriesAdapter of that row's series. The constructor reads the profile's episode
 * history and series favorites through the DAOs. It inserts extra rows for favorites, in-progress
 * and finished series into a copy of the cached VOD categories, so the row list is set before any
 * bind. Binding picks where the row's series come from by its CategoryType. A row whose adapter
 * comes out empty is removed by its holder after the bind pass, which shifts the positions of
 * later rows.
 */
package com.calderel.kplayerbox.activities.priv.vod.series

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView

import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.core.db.dao.stream.favorite.StreamFavoriteDAOImpl
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.StreamFavorite
import com.calderel.kplayerbox.core.model.StreamHistory
import com.calderel.kplayerbox.core.type.CategoryType

class SeriesCategoryAdapter(activeProfile: Int, private val seriesListener: SeriesListener) :
        RecyclerView.Adapter<SeriesCategoryAdapter.ViewHolder>()
{
    val TAG = "SeriesCategoryAdapter"
    private val streamFavoriteDAO = StreamFavoriteDAOImpl()
    private val streamHistoryDAO = StreamHistoryDAOImpl()

    /**
     * The cached categories are added to a new list owned by this adapter, because rows are
     * inserted into it and removed from it here.
     */
    private var categories = arrayListOf<Category>().also { it.addAll(CacheManager.getCategoriesVod()) }
    private var historiesToFinish = arrayListOf<StreamHistory>()
    private var historiesFinished = arrayListOf<StreamHistory>()
    private var histories: ArrayList<StreamHistory>
    private var favorites: ArrayList<StreamFavorite>

    /**
     * Order matters. Finished histories are computed first because the in-progress filter drops
     * any series already in historiesFinished. The favorites row is added last so it lands at
     * index 0. Example with categories C0,C1,C2: the finished row goes to index 2 (C0,C1,F,C2),
     * then the in-progress row is added at 0 (P,C0,C1,F,C2), then favorites at 0
     * (Fav,P,C0,C1,F,C2).
     */
    init {
        histories = streamHistoryDAO.list(activeProfile, DBContract.StreamHistoryEntry.STREAM_TYPE_EPISODE)
        if (histories.size > 0) {
            loadHistoriesFinished()
            loadHistoriesToFinish()
        }

        favorites = streamFavoriteDAO.list(activeProfile, DBContract.StreamFavoriteEntry.STREAM_TYPE_SERIE)
        if (favorites.size > 0)
            categories.add(0, Category("Minha lista", 0, true, false, CategoryType.FAVORITE))
    }

    /**
     * Keeps episodes with progress 1 to 96, or above 96 when the episode is not its series' last,
     * unless that series already has a finished entry. For example, progress 98 on an episode that
     * is not the last stays, and progress 0 is dropped. This relies on historiesFinished being
     * filled beforehand.
     */
    private fun loadHistoriesToFinish() {
        historiesToFinish = ArrayList(this.histories.filter {
            if (it.progress in 1..96 || (it.progress > 96 && !CacheManager.isLastEpisode(it.idSerie, it.idStream)))
                return@filter historiesFinished.firstOrNull { hf -> hf.idSerie == it.idSerie } == null

            return@filter false
        })

        if (historiesToFinish.size > 0)
            categories.add(0, Category("Continue assistindo", 0, true, false, CategoryType.PENDDING))
    }

    /**
     * A history counts as finished when progress is above 96 on the series' last episode. The row
     * is only inserted when the list has more than two categories at that moment, and it goes in
     * at index 2.
     */
    private fun loadHistoriesFinished() {
        historiesFinished = ArrayList(this.histories.filter { it.progress > 96 && CacheManager.isLastEpisode(it.idSerie, it.idStream) })

        if (historiesFinished.size > 0 && categories.size > 2)
            categories.add(2, Category("Assista novamente ", 3, true, false, CategoryType.FINISHED))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_vod_serie_horizontal_slider, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun getItemId(position: Int): Long {
        return categories[position].id.toLong()
    }

    /**
     * Each bind builds a fresh SeriesAdapter from CacheManager for the row's type. NORMAL and any
     * unlisted type both read series by category id.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val adapter: SeriesAdapter = when (categories[position].type) {
            CategoryType.NORMAL -> SeriesAdapter(CacheManager.getSeriesByCategoryId(categories[position].id), seriesListener)
            CategoryType.FAVORITE -> SeriesAdapter(CacheManager.getSeriesByFavorite(favorites), seriesListener)

            CategoryType.PENDDING -> {
                // one entry per serie
                val itemSet = HashSet<Int?>()
                val filteredStreams = ArrayList<StreamHistory>()
                for (item in historiesToFinish)
                    if (itemSet.add(item.idSerie))
                        filteredStreams.add(item)

                SeriesAdapter(CacheManager.getSeriesByHistory(ArrayList(filteredStreams)), seriesListener)
            }

            CategoryType.FINISHED -> SeriesAdapter(CacheManager.getSeriesByHistory(historiesFinished), seriesListener)
            else -> SeriesAdapter(CacheManager.getSeriesByCategoryId(categories[position].id), seriesListener)
        }

        // An empty row is never shown. Its label is not set, and hideItem schedules its removal
        // instead.
        if (adapter.itemCount > 0) {
            holder.name.text = categories[position].name

            adapter.setHasStableIds(true)
            holder.listCategorySeries.setItemViewCacheSize(15)
            holder.listCategorySeries.setHasFixedSize(true)
            holder.listCategorySeries.setAnimation(null)
            holder.listCategorySeries.setItemAnimator(null);
            holder.listCategorySeries.adapter = adapter
        } else holder.hideItem(position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.lbl_serie_category_name)
        var listCategorySeries: HorizontalGridView = itemView.findViewById(R.id.list_series)
        /**
         * Remembers categories this holder has already removed, so a repeated bind of the same
         * category does not post its removal again.
         */
        var deletedItems: ArrayList<Category> = arrayListOf()

        /**
         * The posted block looks the category up again with indexOf rather than reusing position,
         * because earlier removals may have shifted indices by the time it runs. If the category
         * is already gone, nothing happens.
         */
        fun hideItem(position: Int) {
            if (!deletedItems.contains(categories[position])) {
                deletedItems.add(categories[position])
                val category = categories[position]

                // The removal is posted with its notify so it runs after the current bind pass,
                // because RecyclerView rejects change notifications made during layout and the
                // item count must not change under it.
                Handler().post {
                    val index = categories.indexOf(category)
                    if (index >= 0) {
                        categories.removeAt(index)
                        notifyItemRemoved(index)
                    }
                }
            }
        }
    }
}

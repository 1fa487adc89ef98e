/*
 * Builds the vertical list of movie rows from the VOD categories in CacheManager. It adds rows for
 * the active profile's favorites, unfinished movies and finished movies, which the DAOs read once
 * when the adapter is constructed. Each bound row gets a freshly built MoviesAdapter. CacheManager
 * resolves that row's movies from the category id, the favorites or the history entries, and every
 * row reports clicks to the same MoviesListener.
 */
package com.calderel.kplayerbox.activities.priv.vod.movies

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

class MoviesCategoryAdapter(
    activeProfile: Int,
    private val moviesListener: MoviesListener
) : RecyclerView.Adapter<MoviesCategoryAdapter.ViewHolder>() {
    val TAG = "MoviesCategoryAdapter"
    private val streamFavoriteDAO: StreamFavoriteDAOImpl = StreamFavoriteDAOImpl()
    private val streamHistoryDAO: StreamHistoryDAOImpl = StreamHistoryDAOImpl()
    private var categories: ArrayList<Category> = ArrayList(CacheManager.getCategoriesVod())
    private var historiesToFinish = ArrayList<StreamHistory>()
    private var historiesFinished = ArrayList<StreamHistory>()
    /**
     * Loaded before the init block runs, because property initializers and init blocks execute in
     * declaration order.
     */
    private var histories: ArrayList<StreamHistory> = streamHistoryDAO.list(activeProfile, DBContract.StreamHistoryEntry.STREAM_TYPE_MOVIE)
    private var favorites: ArrayList<StreamFavorite>

    init {
        // The finished row is inserted before the unfinished one, and both later inserts go to
        // index 0. With cached categories [A, B, C] and all three lists non-empty, the result is
        // [Minha lista, Continue assistindo, A, B, Assista novamente, C].
        if(histories.size > 0){
            loadHistoriesFinished()
            loadHistoriesToFinish()
        }
        favorites = streamFavoriteDAO.list(activeProfile, DBContract.StreamFavoriteEntry.STREAM_TYPE_MOVIE)
        if(favorites.size > 0) categories.add(0, Category("Minha lista", 0, true, false, CategoryType.FAVORITE))
    }

    private fun loadHistoriesToFinish(){
        // Progress from 1 to 96 counts as unfinished. Progress of 0 or below falls into neither
        // history list.
        historiesToFinish = ArrayList(histories.filter { it.progress in 1..96 })
        if(historiesToFinish.size > 0) categories.add(0, Category("Continue assistindo", 0, true, false, CategoryType.PENDDING))
    }

    private fun loadHistoriesFinished(){
        historiesFinished = ArrayList(histories.filter { it.progress > 96 })
        // Inserted at index 2 of the cached list only when it holds more than two categories. With
        // two or fewer, no rewatch row is added even if finished movies exist.
        if(historiesFinished.size > 0 && categories.size > 2) categories.add(2, Category("Assista novamente", 3, true, false, CategoryType.FINISHED))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.lbl_movie_category_name)
        var listCategoryMovies: HorizontalGridView = itemView.findViewById(R.id.list_movies)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_vod_movie_horizontal_slider, parent, false))
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun getItemId(position: Int): Long {
        return categories[position].id.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A new inner adapter is created on every bind, so a rebound row's highlight starts again
        // at its first card.
        val adapter: MoviesAdapter
        // NORMAL and any unlisted type look movies up by category id. The three added rows use the
        // favorites and the history lists filtered in init.
        when(categories[position].type){
            CategoryType.NORMAL -> {
                adapter = MoviesAdapter(CacheManager.getMoviesByCategoryId(categories[position].id), moviesListener)
            }
            CategoryType.FAVORITE -> {
                adapter = MoviesAdapter(CacheManager.getMoviesByFavorite(favorites), moviesListener)
            }
            CategoryType.PENDDING -> {
                adapter = MoviesAdapter(CacheManager.getMoviesByHistory(historiesToFinish), moviesListener)
            }
            CategoryType.FINISHED -> {
                adapter = MoviesAdapter(CacheManager.getMoviesByHistory(historiesFinished), moviesListener)
            }
            else -> {
                adapter = MoviesAdapter(CacheManager.getMoviesByCategoryId(categories[position].id), moviesListener)
            }
        }
        holder.name.text = categories[position].name
        adapter.setHasStableIds(true)
        // Keeps up to 12 off-screen cards bound and turns off item animations for the row.
        holder.listCategoryMovies.setItemViewCacheSize(12)
        holder.listCategoryMovies.setHasFixedSize(true)
        holder.listCategoryMovies.setAnimation(null)
        holder.listCategoryMovies.setItemAnimator(null)
        holder.listCategoryMovies.adapter = adapter
    }
}

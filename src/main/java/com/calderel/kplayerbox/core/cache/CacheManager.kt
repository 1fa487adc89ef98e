/*
 * Keeps the app's catalogue in memory: live and VOD categories, live channels, movies, series, EPG
 * and account info, all held in companion-object fields that every caller shares. load() refills
 * the category, live, movie and series lists from the DAOs. The saveCategories, saveLives,
 * saveMovies and saveSeries methods write only to the DAOs, so the in-memory lists change only on
 * the next load(). saveEpg and saveAccountInfo write only to memory. Single movie and serie
 * lookups and episode navigation read the DAOs directly.
 */
package com.calderel.kplayerbox.core.cache

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.SerializationFeature
import com.calderel.kplayerbox.core.api.service.AccountInfo
import com.calderel.kplayerbox.core.db.dao.category.CategoryDAOImpl
import com.calderel.kplayerbox.core.db.dao.live.LiveDAOImpl
import com.calderel.kplayerbox.core.db.dao.movie.MovieDAOImpl
import com.calderel.kplayerbox.core.db.dao.serie.SerieDAOImpl
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.Live
import com.calderel.kplayerbox.core.model.LiveProgram
import com.calderel.kplayerbox.core.model.Movie
import com.calderel.kplayerbox.core.model.Serie
import com.calderel.kplayerbox.core.model.SerieDetail
import com.calderel.kplayerbox.core.model.SerieEpisode
import com.calderel.kplayerbox.core.model.StreamFavorite
import com.calderel.kplayerbox.core.model.StreamHistory

class CacheManager {

    companion object {

        val TAG = CacheManager::class.java.simpleName

        /**
         * All lists start empty, so getters called before load() return empty lists rather than
         * null.
         */
        private var categoriesLive = ArrayList<Category>()
        private var categoriesVod = ArrayList<Category>()
        private var lives = ArrayList<Live>()
        private var movies = ArrayList<Movie>()
        private var series = ArrayList<Serie>()
        private var epg = ArrayList<LiveProgram>()
        private var accountInfo : AccountInfo ?= null
        /**
         * Stays 0 until a caller sets it; this class only stores and returns it.
         */
        private var lastEpgUpdateTime= 0L

        private val mapper = getJsonMapper()

        private val liveDAO = LiveDAOImpl()
        private val movieDAO = MovieDAOImpl()
        private val serieDAO =  SerieDAOImpl()
        private val categoryDAO = CategoryDAOImpl()

        /**
         * Ignores unknown JSON fields, turns unknown enum values into null, leaves nulls out when
         * writing, uses snake_case names and does not fail on objects with no properties.
         */
        private fun getJsonMapper(): ObjectMapper {
            val mapper = ObjectMapper()
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
            mapper.propertyNamingStrategy = PropertyNamingStrategy.SNAKE_CASE
            mapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            return mapper
        }

        /**
         * Each step assigns a new list to its field, so a list returned by a getter before this
         * call keeps the old data.
         */
        fun load() {
            loadCategoriesLive()
            loadCategoriesVod()
            loadLives()
            loadMovies()
            loadSeries()
        }

        private fun loadCategoriesLive() {
            // The DAO is read once for each filter; a category with both hasLive and hasVod
            // appears in both lists.
            categoriesLive = ArrayList(categoryDAO.list().filter { it.hasLive })
        }

        private fun loadCategoriesVod() {
            categoriesVod = ArrayList(categoryDAO.list().filter { it.hasVod })
        }


        private fun loadLives() {
            lives = liveDAO.list()
        }
        private fun loadMovies() {
           movies = movieDAO.list()
           // The order is randomised on every load, so getMovies and the category filters return
           // movies in random order.
           movies.shuffle()
        }

        private fun loadSeries() {
            series = serieDAO.list()
            series.shuffle()
        }

        /**
         * Returns the shared list itself, so a caller that changes it also changes the cache.
         */
        fun getCategoriesLive(): ArrayList<Category> {
            return categoriesLive
        }

        fun getCategoriesVod(): ArrayList<Category> {
            return categoriesVod
        }

        fun getLives(): ArrayList<Live> {
            return lives
        }

        fun getLive(name: String): Live? {
            // Returns the first channel whose stream equals the name, or null when none matches.
            return lives.firstOrNull { it.stream== name }
        }

        fun getLivesByCategory(category: Category): ArrayList<Live> {
            // Matching relies on Category equality; getLivesByCategoryId compares only ids.
            val livesList = lives.filter { it.categories.contains(category) }
            return ArrayList(livesList.toList())
        }

        fun getLivesByCategoryId(categoryId: Int): ArrayList<Live> {
            val livesList = lives.filter { it.categories.any { cat -> cat.id == categoryId } }
            return ArrayList(livesList.toList())
        }

        fun getMovies(): ArrayList<Movie> {
            return movies
        }

        fun getMovie(movieId: Int): Movie {
            // The cast throws if the DAO finds no movie or returns another type.
            return movieDAO.find(movieId) as Movie
        }

        fun getMoviesByCategoryId(categoryId: Int): ArrayList<Movie> {
            return ArrayList(movies.filter { it.categories.any{ cat -> cat.id == categoryId}})
        }

        /**
         * The result follows the order of favorites and holds at most one movie per favourite;
         * duplicate favourites give duplicates, and favourites with no loaded movie are skipped.
         */
        fun getMoviesByFavorite(favorites: ArrayList<StreamFavorite>): ArrayList<Movie> {
            val moviesList = arrayListOf<Movie>()
            favorites.forEach { fav ->
                for (mov in movies) {
                    if (fav.idStream == mov.id) {moviesList.add(mov); break }
                }
            }
            return moviesList
        }

        fun getMoviesByHistory(histories: ArrayList<StreamHistory>): ArrayList<Movie> {
            val moviesList = arrayListOf<Movie>()
            histories.forEach { history ->
                for (mov in movies) {
                    if (history.idStream == mov.id) {moviesList.add(mov); break }
                }
            }
            return moviesList
        }

        fun getSeriesByCategoryId(categoryId: Int): ArrayList<Serie> {
            val seriesList = arrayListOf<Serie>()
            series.forEach { serie ->
                for (cat in serie.categories) { if (cat.id == categoryId) {seriesList.add(serie); break } }
            }
            return seriesList
        }

        fun getSeriesByFavorite(favorites: ArrayList<StreamFavorite>): ArrayList<Serie> {
            val seriesList = arrayListOf<Serie>()
            favorites.forEach { fav ->
                for (serie in series) {
                    if (fav.idSerie == serie.id) {seriesList.add(serie); break }
                }
            }
            return seriesList
        }

        fun getSeriesByHistory(histories: ArrayList<StreamHistory>): ArrayList<Serie> {
            val seriesList = arrayListOf<Serie>()
            histories.forEach { his ->
                for (serie in series) {
                    if (his.idSerie == serie.id) {seriesList.add(serie); break }
                }
            }
            return seriesList
        }

        /**
         * Returns false when there is no serie id, the serie is not stored, or it has no episodes.
         */
        fun isLastEpisode(idSerie: Int?, idStream: Int): Boolean {
            if (idSerie == null) return false
            val serie = serieDAO.find(idSerie) ?: return false
            val episodes = serie.episodes ?: return false
            // Example: episode ids [10, 11, 12] with idStream 12 gives true, and with 11 gives
            // false.
            return episodes.isNotEmpty() && episodes[episodes.lastIndex].id == idStream
        }

        fun getSerie(serieId: Int): SerieDetail {
            return serieDAO.find(serieId) as SerieDetail
        }

        fun getSeries(): ArrayList<Serie> {
            return series
        }

        fun getEpg(): ArrayList<LiveProgram> {
            return epg
        }

        fun getEpg(title: String): LiveProgram? {
            return epg.firstOrNull { it.name == title }
        }

        /**
         * Returns the whole channel entry if any of its programmes starts after now, not the
         * upcoming programme itself.
         */
        fun getEpgFromNow(title: String): LiveProgram? {
            val now = System.currentTimeMillis()
            return epg.firstOrNull {
                (it.name == title) && it.programme.any { p-> p.start > now}
            }
        }

        /**
         * Builds a new LiveProgram holding the programme running now (start < now < stop, both
         * strict) and the one after it in list order. Example: A 0–10 and B 10–20 at now 5 gives
         * [A, B]. If the current programme is last, only it is returned. A matching name with
         * nothing running gives an empty programme list, and an unknown name also leaves the name
         * unset. Only the first entry with the name is searched.
         */
        fun getEpgActualAndNext(title: String): LiveProgram {
            val now = System.currentTimeMillis()
            val liveProgram = LiveProgram()
            epg.forEach {
                if (it.name == title) {
                    liveProgram.name = title
                    var index = 0
                    it.programme.forEach { p ->
                        if (p.start < now && p.stop > now) {
                            liveProgram.programme.add(p)
                            index++
                            if (index < it.programme.size)
                                liveProgram.programme.add(it.programme[index])
                            return liveProgram
                        }
                        index++
                    }
                    return liveProgram
                }
            }
            return liveProgram
        }

        /**
         * Existing rows are deleted before the insert. The cast checks only that data is an
         * ArrayList, not its element type.
         */
        fun saveCategories(data: Any) {
            categoryDAO.deleteAll()
             val categories = arrayListOf<Category>()
             (data as ArrayList<Category>).forEach { categories.add(it) }
            categoryDAO.insertList(categories)
        }


        fun saveLives (data: Any) {
            liveDAO.deleteAll()
            val lives = arrayListOf<Live>()
            (data as ArrayList<Live>).forEach { lives.add(it) }
            liveDAO.insertList(lives)
        }

        fun saveMovies(data: Any) {
            movieDAO.deleteAll()
            val movies = arrayListOf<Movie>()
            (data as ArrayList<Movie>).forEach { movies.add(it) }
            movieDAO.insertList(movies)
        }

        fun saveSeries(data: Any) {
            serieDAO.deleteAll()
            // The DAO stores SerieDetail objects, while the in-memory series list holds Serie.
            val series = arrayListOf<SerieDetail>()
            (data as ArrayList<SerieDetail>).forEach { series.add(it) }
            serieDAO.insertList(series)
        }

        @Throws(JsonProcessingException::class)
        fun saveSerie(serie: SerieDetail) {
            // Chooses insert or update from the in-memory series list, which reflects the last
            // load(), not from the DAO.
            val serieToSave = series.firstOrNull { it.id == serie.id }
            if (serieToSave == null) serieDAO.insert(serie) else serieDAO.update(serie)
        }

        fun saveEpg(data: Any) {
            // The EPG is kept only in memory and is replaced as a whole.
            epg = data as ArrayList<LiveProgram>
        }

        /**
         * Finds the episode by id in its serie's DAO list and returns the next one. Example: ids
         * [5, 6, 7] gives 7 for 6 and null for 7. Also returns null when the serie or the episode
         * is not found.
         */
        fun getNextEpisode(episode: SerieEpisode): SerieEpisode? {
            val serie = serieDAO.find(episode.idSerie) ?: return null
            serie.episodes?.forEachIndexed { index, serieEpisode ->
                if (serieEpisode.id == episode.id) {
                    if (index < (serie.episodes?.size ?: 0) - 1)
                        return serie.episodes?.get(index+1)
                }
            }
            return null
        }

        /**
         * Mirrors getNextEpisode: for ids [5, 6, 7] it gives 5 for 6 and null for 5.
         */
        fun getPrevEpisode(episode: SerieEpisode): SerieEpisode? {
            val serie = serieDAO.find(episode.idSerie) ?: return null
            serie.episodes?.forEachIndexed { index, serieEpisode ->
                if (serieEpisode.id == episode.id) {
                    if (index > 0)
                        return serie.episodes?.get(index-1)
                }
            }
            return null
        }

        /**
         * The account info is held only in memory and is null until it is saved.
         */
        fun saveAccountInfo(info: AccountInfo) {
            accountInfo = info
        }

        fun getAccountInfo(): AccountInfo ?{
            return accountInfo
        }

        fun setLastEpgUpdateTime(time: Long){
            lastEpgUpdateTime = time
        }

        fun getLastEpgUpdateTime(): Long{
            return lastEpgUpdateTime
        }
    }
}

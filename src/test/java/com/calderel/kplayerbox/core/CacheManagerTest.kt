/*
 * Round-trips content through CacheManager. Lists are parsed from JSON with the app's shared
 * JsonObjectMapper, saved, brought back with CacheManager.load(), and then read through the
 * getters. Every save is followed by load() before any read, so the assertions show the loaded
 * state. The last part checks that JSON without optional fields still parses and gives nulls.
 */
package com.calderel.kplayerbox.core

import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.Live
import com.calderel.kplayerbox.core.model.Movie
import com.calderel.kplayerbox.core.model.SerieDetail
import com.calderel.kplayerbox.core.model.StreamFavorite
import com.calderel.kplayerbox.core.model.StreamHistory
import com.calderel.kplayerbox.core.util.JsonObjectMapper
import com.fasterxml.jackson.core.type.TypeReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheManagerTest {

    /**
     * The anonymous TypeReference keeps the full reified type, such as ArrayList<Category>, so
     * Jackson builds typed items instead of plain maps.
     */
    private inline fun <reified T> read(json: String): T =
            JsonObjectMapper.mapper.readValue(json, object : TypeReference<T>() {})

    @Test
    fun savedListsComeBackAfterLoad() {
        // One template serves every category, and its two booleans decide which list a category
        // lands in. Category 1 is VOD only, 2 is live only and 3 is both, which gives the expected
        // lists [1, 3] and [2, 3].
        val cat = """{"id":%d,"name":"%s","img":"","pos":%d,"has_vod":%b,"has_live":%b}"""
        CacheManager.saveCategories(read<ArrayList<Category>>("[" + listOf(
                cat.format(1, "Filmes", 1, true, false),
                cat.format(2, "Canais", 2, false, true),
                cat.format(3, "Esportes", 3, true, true)).joinToString(",") + "]"))
        CacheManager.saveLives(read<ArrayList<Live>>("""[{"id":7,"number":1,"stream":"canal1","logo":"l","age":18,
            "categories":[${cat.format(2, "Canais", 2, false, true)}],"title":"Canal 1","quality":"HD","codec":"h264","update_date":"2020"}]"""))
        // Filme 2 has an empty meta and no age, so a movie must parse without them.
        CacheManager.saveMovies(read<ArrayList<Movie>>("""[{"id":11,"stream":"filme1","img":"i","age":12,"categories":[],"title":"Filme 1","meta":{"duration":"90 min"}},
            {"id":12,"stream":"filme2","img":"i","categories":[],"title":"Filme 2","meta":{}}]"""))
        CacheManager.saveSeries(read<ArrayList<SerieDetail>>("""[{"id":21,"name":"Serie 1","img":"i","categories":[],"update_date":"2020",
            "seasons":[],"episodes":[{"id":31,"id_season":1,"id_serie":21,"season":1,"stream":"s1e1","img":"i","number":1,"title":"Ep 1"}]}]"""))

        CacheManager.load()

        assertEquals(listOf(1, 3), CacheManager.getCategoriesVod().map { it.id })
        assertEquals(listOf(2, 3), CacheManager.getCategoriesLive().map { it.id })
        assertEquals("Canal 1", CacheManager.getLive("canal1")!!.title)
        assertEquals(18, CacheManager.getLives()[0].age)
        // The movies are compared as a set, so their order after load() is not asserted.
        assertEquals(setOf(11, 12), CacheManager.getMovies().map { it.id }.toSet())
        assertEquals("90 min", CacheManager.getMovie(11).meta.duration)
        assertEquals(listOf(21), CacheManager.getSeries().map { it.id })
        assertEquals("s1e1", CacheManager.getSerie(21).episodes!![0].stream)

        // What the server may leave out: a serie's update date and episodes, the ids a favourite or an entry has not.
        CacheManager.saveSeries(read<ArrayList<SerieDetail>>("""[{"id":22,"name":"Serie 2","img":"i","categories":[],"episodes":[]}]"""))
        // Loading again must replace the earlier series, so only serie 22 is left.
        CacheManager.load()
        assertEquals(listOf(22), CacheManager.getSeries().map { it.id })
        // Serie 22 has no episodes, so episode 31, which belongs to serie 21, cannot be its last
        // episode.
        assertFalse(CacheManager.isLastEpisode(22, 31))
        // The second favourite has no id_stream key at all; it must map to null, just as the
        // explicit null on the first favourite's id_serie does.
        assertEquals(listOf(101 to null, null to 201), read<ArrayList<StreamFavorite>>("""[{"id_stream":101,"id_serie":null,"id_profile":1,"stream_type":"MOVIE"},
            {"id_serie":201,"id_profile":1,"stream_type":"SERIE"}]""").map { it.idStream to it.idSerie })
        val movie = read<StreamHistory>("""{"id_stream":102,"id_serie":null,"id_profile":1,"progress":35,"season":null,"number":null,"stream_type":"MOVIE"}""")
        assertEquals(listOf(null, null, null), listOf(movie.idSerie, movie.season, movie.number))
    }
}

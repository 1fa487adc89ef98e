/*
 * Holds one episode of a serie as read by Jackson, linking it to its season and serie through
 * idSeason and idSerie and carrying its stream, image, title and optional details. Every field is
 * read-only once built, and the class is Serializable so whole episodes can be passed on as they
 * are.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable
import java.util.ArrayList

/**
 * Codec, release date, description, age, categories and quality are nullable; stream, img and
 * title are non-null Kotlin types, so a null for any of them fails at construction.
 */
class SerieEpisode @JsonCreator constructor(
        @param:JsonProperty("id") val id: Int,
        @param:JsonProperty("id_season") val idSeason: Int,
        @param:JsonProperty("id_serie") val idSerie: Int,
        @param:JsonProperty("season") val season: Int,
        @param:JsonProperty("codec") val codec: String?,
        @param:JsonProperty("stream") val stream: String,
        @param:JsonProperty("img") val img: String,
        @param:JsonProperty("release_date") val releaseDate: String?,
        @param:JsonProperty("description") val description: String?,
        @param:JsonProperty("number") val number: Int,
        @param:JsonProperty("age") val age: String?,
        @param:JsonProperty("categories") val categories: ArrayList<Category>?,
        @param:JsonProperty("quality") val quality: String?,
        @param:JsonProperty("subtitle") val subtitle: Boolean,
        @param:JsonProperty("title") val title: String) : Serializable {
    /**
     * The constructor never receives meta, so each episode starts with a VodMeta whose seven
     * fields are all null.
     */
    val meta: VodMeta = VodMeta()
}

/*
 * Holds one movie entry built by Jackson from JSON, each constructor parameter bound to the key in
 * its annotation, such as release_date to releaseDate. Being Serializable, it can pass through
 * Java serialization.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class Movie(
    @param:JsonProperty("id") var id: Int,
    @param:JsonProperty("stream") var stream: String,
    @param:JsonProperty("subtitle") val subtitle: Boolean,
    @param:JsonProperty("img") val img: String,
    @param:JsonProperty("age") val age: Int,
    @param:JsonProperty("categories") val categories: ArrayList<Category>,
    @param:JsonProperty("title") val title: String,
    @param:JsonProperty("quality") val quality: String?,
    @param:JsonProperty("codec") val codec: String?,
    @param:JsonProperty("description") val description: String?,
    @param:JsonProperty("release_date") val releaseDate: String?,
    @param:JsonProperty("meta") val meta: VodMeta,
    @param:JsonProperty("update_date") val updateDate: String?
) : Serializable

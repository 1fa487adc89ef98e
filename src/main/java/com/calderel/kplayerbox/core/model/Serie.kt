/*
 * Describes a series as Jackson parses it through the @JsonCreator constructor, with keys such as
 * num_seasons bound to camelCase fields. The class is open, so a subclass can reuse all of these
 * fields through its own constructor.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

open class Serie @JsonCreator constructor(
    @JsonProperty("id") val id: Int,
    @JsonProperty("name") val name: String,
    @JsonProperty("img") val img: String,
    @JsonProperty("age") age: Int?,
    @JsonProperty("categories") val categories: java.util.ArrayList<Category>,
    @JsonProperty("director") val director: String?,
    @JsonProperty("year") val year: Int?,
    @JsonProperty("num_seasons") val numSeasons: Int,
    @JsonProperty("num_episodes") val numEpisodes: Int,
    @JsonProperty("cast") val cast: String?,
    @JsonProperty("description") val description: String?,
    @JsonProperty("trailer_url") val trailerUrl: String?,
    @JsonProperty("update_date") val updateDate: String?
) : Serializable {
    /**
     * The JSON age may be null or missing, but the stored value is not: null becomes 0, and 16
     * stays 16.
     */
    val age: Int
    init {
        this.age = age ?: 0
    }
}

/*
 * Optional metadata for a video entry, read by Jackson from snake_case keys. The no-arg
 * constructor leaves all seven fields null, which is the form SerieEpisode.meta starts with. The
 * full constructor requires a non-null string for each field.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class VodMeta : Serializable {
    /**
     * Field annotations map keys such as original_name and trailer_url onto the camelCase
     * properties.
     */
    @JsonProperty("original_name")
    val originalName: String?
    @JsonProperty("duration")
    val duration: String?
    @JsonProperty("site")
    val site: String?
    @JsonProperty("cast")
    val cast: String?
    @JsonProperty("director")
    val director: String?
    @JsonProperty("date")
    val date: String?
    @JsonProperty("trailer_url")
    val trailerUrl: String?

    constructor() {
        this.originalName = null
        this.duration = null
        this.site = null
        this.cast = null
        this.director = null
        this.date = null
        this.trailerUrl = null
    }

    constructor(originalName: String, duration: String, site: String,
                cast: String, director: String, date: String, trailerUrl: String) {
        this.originalName = originalName
        this.duration = duration
        this.site = site
        this.cast = cast
        this.director = director
        this.date = date
        this.trailerUrl = trailerUrl
    }
}

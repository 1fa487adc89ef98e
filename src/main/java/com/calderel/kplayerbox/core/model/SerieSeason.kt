/*
 * Read-only season record built by Jackson from snake_case keys, with serieId read from id_serie;
 * as a data class it compares equal by all eight fields.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class SerieSeason(
        @JsonProperty("id") val id: Int,
        @JsonProperty("id_serie") val serieId: Int,
        @JsonProperty("year") val year: String?,
        @JsonProperty("description") val description: String?,
        @JsonProperty("number") val number: Int,
        @JsonProperty("logo") val logo: String,
        @JsonProperty("active") val active: Boolean,
        @JsonProperty("num_episodes") val numEpisodes: Int) : Serializable

package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonProperty

//Detalle de una serie. Incluye detalle de temporadas y episodios
class SerieDetail constructor(
    @JsonProperty("id") id: Int,
    @JsonProperty("name") name: String,
    @JsonProperty("img") img: String,
    @JsonProperty("age") age: Int?,
    @JsonProperty("categories") categories: java.util.ArrayList<Category>,
    @JsonProperty("director") director: String?,
    @JsonProperty("year") year: Int?,
    @JsonProperty("num_seasons") numSeasons: Int,
    @JsonProperty("num_episodes") numEpisodes: Int,
    @JsonProperty("cast") cast: String?,
    @JsonProperty("description") description: String?,
    @JsonProperty("trailer_url") trailerUrl: String?,
    @JsonProperty("update_date") updateDate: String?,
    @JsonProperty("seasons") val seasons: java.util.ArrayList<SerieSeason>?,
    @JsonProperty("episodes") val episodes: java.util.ArrayList<SerieEpisode>?
) : Serie(
    id, name, img, age, categories, director, year, numSeasons, numEpisodes, cast, description, trailerUrl, updateDate
)

/*
 * Jackson maps the paged favorites payload onto this class, binding each property to the
 * snake_case JSON key named in its annotation.
 */
package com.calderel.kplayerbox.core.api.service

import com.fasterxml.jackson.annotation.JsonProperty
import com.calderel.kplayerbox.core.model.StreamFavorite

data class StreamFavoriteList(
    @JsonProperty("total_records") val totalRecords: Int,
    @JsonProperty("filtred_records") val filtredRecords: Int,
    @JsonProperty("total_pages") val totalPages: Int,
    @JsonProperty("data") val data: ArrayList<StreamFavorite>
)

/*
 * Paged category listing from the category endpoints, with the total record count, filtered count,
 * page count and the list of categories.
 */
package com.calderel.kplayerbox.core.api.service

import com.fasterxml.jackson.annotation.JsonProperty
import com.calderel.kplayerbox.core.model.Category

data class CategoryList(
    @JsonProperty("total_records")
    val totalRecords: Int,
    @JsonProperty("filtred_records")
    val filtredRecords: Int,
    @JsonProperty("total_pages")
    val totalPages: Int,
    @JsonProperty("data")
    val data: ArrayList<Category>
)

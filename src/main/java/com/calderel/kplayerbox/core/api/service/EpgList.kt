/*
 * Paged program guide listing in the same shape as CategoryList, with the total record count,
 * filtered count, page count and LiveProgram entries.
 */
package com.calderel.kplayerbox.core.api.service

import com.fasterxml.jackson.annotation.JsonProperty
import com.calderel.kplayerbox.core.model.LiveProgram

data class EpgList(
    @JsonProperty("total_records")
    val totalRecords: Int,
    @JsonProperty("filtred_records")
    val filtredRecords: Int,
    @JsonProperty("total_pages")
    val totalPages: Int,
    @JsonProperty("data")
    val data: ArrayList<LiveProgram>
)

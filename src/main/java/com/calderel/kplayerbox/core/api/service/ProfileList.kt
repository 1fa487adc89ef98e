/*
 * Holds one page of profiles as the API returns it: record counts, the page count, and the Profile
 * items read from the data key.
 */
package com.calderel.kplayerbox.core.api.service

import com.fasterxml.jackson.annotation.JsonProperty
import com.calderel.kplayerbox.core.model.Profile

data class ProfileList(
    @JsonProperty("total_records") val totalRecords: Int,
    @JsonProperty("filtred_records") val filtredRecords: Int,
    @JsonProperty("total_pages") val totalPages: Int,
    @JsonProperty("data") val data: ArrayList<Profile>
)

/*
 * Generic envelope for the service replies below, carrying a success flag, status code, optional
 * message and error, and the typed data payload.
 */
package com.calderel.kplayerbox.core.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class ApiResponse<T>(
    @JsonProperty("success")
    val success: Boolean,
    @JsonProperty("status_code")
    val status_code: Int,
    @JsonProperty("message")
    val message: String?,
    @JsonProperty("data")
    val data: T,
    @JsonProperty("error")
    val error: com.calderel.kplayerbox.core.api.model.Error?
)

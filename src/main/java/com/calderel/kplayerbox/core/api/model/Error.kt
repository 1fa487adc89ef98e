/*
 * Error object nested in an API reply, holding only its message.
 */
package com.calderel.kplayerbox.core.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class Error(
    @JsonProperty("message")
    val message: String,
)

/*
 * Jackson-mapped contact record whose email, name and telephone strings are each bound to the JSON
 * key of the same name.
 */
package com.calderel.kplayerbox.core.api.service

import com.fasterxml.jackson.annotation.JsonProperty

data class HelpResult(
    @JsonProperty("email")
    val email: String,
    @JsonProperty("name")
    val name: String,
    @JsonProperty("telephone")
    val telephone: String
)

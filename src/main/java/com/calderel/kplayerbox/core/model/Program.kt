/*
 * One titled program, with start and stop read from JSON as Long values.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class Program(
    @JsonProperty("title") val title: String,
    @JsonProperty("start") val start: Long,
    @JsonProperty("stop") val stop: Long
) : Serializable

/*
 * Holds one account's contract as Jackson reads it from JSON, keeping start and expiry dates as
 * unparsed strings beside the active, trial and connection-limit fields.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class AccountContract(
    @JsonProperty("id") val id: Int,
    @JsonProperty("start_date") val startDate: String,
    @JsonProperty("expiry_date") val expiryDate: String,
    @JsonProperty("active") val active: Boolean,
    @JsonProperty("max_connections") val maxConnections: Int,
    @JsonProperty("trial") val trial: Boolean
): Serializable

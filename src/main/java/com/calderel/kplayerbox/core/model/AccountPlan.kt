/*
 * Maps one plan's JSON fields onto a serializable value, with both the monthly price and the
 * per-screen price kept as doubles.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class AccountPlan(
    @JsonProperty("id") val id: Int,
    @JsonProperty("name") val name: String,
    @JsonProperty("price_per_month") val pricePerMonth: Double,
    @JsonProperty("active") val active: Boolean,
    @JsonProperty("price_per_screen") val pricePerScreen: Double
): Serializable

/*
 * Account section of the preference reply, carrying only a token string.
 */
package com.calderel.kplayerbox.core.api.service

import com.fasterxml.jackson.annotation.JsonProperty

data class AccountResult(
    @JsonProperty("token")
    val token: String
)

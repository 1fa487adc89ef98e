/*
 * Data payload of the preference request, splitting the settings into account, app and help
 * sections.
 */
package com.calderel.kplayerbox.core.api.service

import com.fasterxml.jackson.annotation.JsonProperty

data class AccountPreferenceResult(
    @JsonProperty("account")
    val account: AccountResult,
    @JsonProperty("app")
    val app: AppResult,
    @JsonProperty("help")
    val help: HelpResult
)

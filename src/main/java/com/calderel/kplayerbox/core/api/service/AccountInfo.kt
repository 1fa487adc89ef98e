/*
 * Data payload of the account request, grouping the user, contract and plan objects that Jackson
 * reads from the matching JSON keys.
 */
package com.calderel.kplayerbox.core.api.service

import com.fasterxml.jackson.annotation.JsonProperty
import com.calderel.kplayerbox.core.model.AccountContract
import com.calderel.kplayerbox.core.model.AccountPlan
import com.calderel.kplayerbox.core.model.AccountUser

data class AccountInfo(
    @JsonProperty("user")
    val user: AccountUser,
    @JsonProperty("contract")
    val contract: AccountContract,
    @JsonProperty("plan")
    val plan: AccountPlan,
)

/*
 * Jackson-mapped login response carrying the session token and its expiration value.
 */
package com.calderel.kplayerbox.activities.pub.login.model

import com.fasterxml.jackson.annotation.JsonProperty

class UserLoginResult (
    @JsonProperty("token")
    val token: String,
    @JsonProperty("expiration")
    val expiration: Long
)

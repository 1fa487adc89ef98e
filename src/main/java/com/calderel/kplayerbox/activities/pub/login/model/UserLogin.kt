package com.calderel.kplayerbox.activities.pub.login.model

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Request body for login, serialized as {"username": ..., "password": ...}.
 */
data class UserLogin (
    @JsonProperty("username")
    val username: String,
    @JsonProperty("password")
    val password: String
)

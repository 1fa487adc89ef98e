/*
 * Request body that Jackson serializes as an object with one email field.
 */
package com.calderel.kplayerbox.activities.pub.recover_password.model

import com.fasterxml.jackson.annotation.JsonProperty

data class UserRecoveryPassword (
    @JsonProperty("email")
    val email: String
)

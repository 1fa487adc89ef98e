/*
 * Carries one user's account record as Jackson reads it from JSON. Only email, site and telephone
 * are declared nullable, and Serializable lets the whole record be passed as one object.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class AccountUser(
    @JsonProperty("id") val id: Int,
    @JsonProperty("id_parent") val idParent: Int,
    @JsonProperty("name") val name: String,
    @JsonProperty("login") val login: String,
    @JsonProperty("email") val email: String?,
    @JsonProperty("id_language") val idLanguage: Int,
    @JsonProperty("active") val active: Boolean,
    @JsonProperty("hash") val hash: String,
    @JsonProperty("site") val site: String?,
    @JsonProperty("telephone") val telephone: String?
): Serializable

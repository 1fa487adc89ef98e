/*
 * One album image, with its id and url read from JSON.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class ProfileAlbumImage(
    @JsonProperty("id") val id: Int,
    @JsonProperty("url") val url: String
) : Serializable

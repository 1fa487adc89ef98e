/*
 * Groups profile images under one album, parsed from JSON keys id, name and images.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class ProfileAlbum(
    @JsonProperty("id") val id: Int,
    @JsonProperty("name") val name: String,
    @JsonProperty("images") val images: ArrayList<ProfileAlbumImage>
) : Serializable

/*
 * Holds a user profile that Jackson fills through the annotated constructor, while the no-arg
 * constructor gives an empty profile to fill by setters. Both constructors must set idLanguage,
 * since it is the only read-only field.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class Profile : Serializable {

    var id: Int? = null
    var idProfile: Int? = null
    var name: String? = null
    var imageUrl: String? = null
    var idImage: Int? = null
    /**
     * Read-only, so it keeps the value its constructor gave it: always null after the no-arg
     * constructor.
     */
    val idLanguage: Int?
    var updateDate: Long? = null

    var sync = false
    var kids: Boolean = false

    /**
     * Leaves the ids, name and image null, and sync and kids false.
     */
    constructor() {
        this.idLanguage = null
    }

    /**
     * Jackson calls this constructor, matching keys such as id_profile and image_url to the
     * parameters.
     */
    @JsonCreator
    constructor(
        @JsonProperty("id") id: Int,
        @JsonProperty("id_profile") idProfile: Int,
        @JsonProperty("name") name: String,
        @JsonProperty("image_url") imageUrl: String?,
        @JsonProperty("id_image") idImage: Int?,
        @JsonProperty("id_language") idLanguage: Int,
        @JsonProperty("kids") kids: Boolean,
        @JsonProperty("update_date") updateDate: Long?,
        @JsonProperty("sync") sync: Boolean
    ) {
        this.id = id
        this.idProfile = idProfile
        this.name = name
        this.imageUrl = imageUrl
        this.idImage = idImage
        this.idLanguage = idLanguage
        this.kids = kids
        this.updateDate = updateDate
        this.sync = sync
    }
}

/*
 * Describes a category either read from JSON or built in code. Both paths feed the primary
 * constructor, and only the code path sets type.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.calderel.kplayerbox.core.type.CategoryType
import java.io.Serializable

class Category(
    val id: Int,
    val name: String,
    val img: String,
    val pos: Int,
    val updateDate: String,
    val hasVod: Boolean,
    val hasLive: Boolean
): Serializable {
    /**
     * Jackson's entry point; update_date isn't read, so updateDate is always empty here.
     */
    @JsonCreator
    constructor(
        @JsonProperty("id") id: Int,
        @JsonProperty("name") name: String,
        @JsonProperty("img") img: String,
        @JsonProperty("pos") pos: Int,
        @JsonProperty("has_vod") hasVod: Boolean,
        @JsonProperty("has_live") hasLive: Boolean
    ) : this(id, name, img, pos, "", hasVod, hasLive)

    var type: CategoryType = CategoryType.NORMAL

    /**
     * Builds a local category with id -1, no image and the given type.
     */
    constructor(
        name: String,
        pos: Int,
        hasVod: Boolean,
        hasLive: Boolean,
        type: CategoryType
    ) : this(-1, name, "", pos, "", hasVod, hasLive) {
        this.type = type
    }
}

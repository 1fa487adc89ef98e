/*
 * Represents one live channel that Jackson decodes through its annotated constructor. Programs may
 * be null, unlike the categories list.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.ArrayList

class Live @JsonCreator constructor(
    @param:JsonProperty("id") val id: Int,
    @param:JsonProperty("number") val number: Int,
    @param:JsonProperty("stream") val stream: String,
    @param:JsonProperty("logo") val logo: String,
    @param:JsonProperty("age") val age: Int,
    @param:JsonProperty("categories") val categories: ArrayList<Category>,
    @param:JsonProperty("title") val title: String,
    @param:JsonProperty("quality") val quality: String,
    @param:JsonProperty("codec") val codec: String,
    @param:JsonProperty("programs") val programs: ArrayList<Program>?,
    @param:JsonProperty("update_date") val updateDate: String
): Serializable {
    /**
     * favorite and lock are not mapped from JSON, so every decoded instance starts with both
     * false, and callers set them afterwards.
     */
    var favorite: Boolean = false
    var lock: Boolean = false
}

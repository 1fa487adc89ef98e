/*
 * Marks a stream or a whole serie as a favorite for one profile. The two local constructors build
 * a new entry with id null and sync false. Only the JSON constructor takes id and sync from input.
 * date and sync stay mutable after construction.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.calderel.kplayerbox.core.db.DBContract

import java.io.Serializable

class StreamFavorite : Serializable {
    /**
     * id is null from both local constructors; only the JSON constructor sets it.
     */
    val id: Int?
    val idStream: Int?
    val idSerie: Int?
    val idProfile: Int
    var date: Long
    val streamType: String
    var sync: Boolean

    /**
     * Single-stream favorite: idSerie stays null and streamType is whatever the caller passes.
     */
    constructor(idStream: Int, idProfile: Int, date: Long, streamType: String) {
        this.id = null
        this.idStream = idStream
        this.idSerie = null
        this.idProfile = idProfile
        this.date = date
        this.streamType = streamType
        this.sync = false
    }

    /**
     * Used for JSON. Either id may be null, as the other constructors leave it, and sync comes
     * from the input.
     */
    @JsonCreator
    constructor(@JsonProperty("id") id: Int?, @JsonProperty("id_stream") idStream: Int?, @JsonProperty("id_serie") idSerie: Int?,
                @JsonProperty("id_profile") idProfile: Int, @JsonProperty("date") date: Long, @JsonProperty("stream_type") streamType: String,
                @JsonProperty("sync") sync: Boolean) {
        this.id = id
        this.idStream = idStream
        this.idSerie = idSerie
        this.idProfile = idProfile
        this.date = date
        this.streamType = streamType
        this.sync = sync
    }

    /**
     * Serie favorite: idStream stays null and streamType is always STREAM_TYPE_SERIE. A call with
     * three arguments picks this form, and one with four picks the stream form.
     */
    constructor(idSerie: Int, idProfile: Int, date: Long) {
        this.id = null
        this.idSerie = idSerie
        this.idStream = null
        this.idProfile = idProfile
        this.date = date
        this.streamType = DBContract.StreamFavoriteEntry.STREAM_TYPE_SERIE
        this.sync = false
    }
}

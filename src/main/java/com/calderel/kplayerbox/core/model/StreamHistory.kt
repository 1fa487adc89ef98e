/*
 * Records one playback history entry per profile and stream, with creation and update times,
 * watched progress and player position, and for series episodes the serie id, season and number.
 * Four constructors cover live entries, other streams with progress, series episodes and JSON
 * input. The three local ones leave id null and sync false, and only the series constructor fills
 * the series fields. progress, playerPosition, date_update, sync, streamType and id stay mutable,
 * so an existing entry can be updated in place.
 */
package com.calderel.kplayerbox.core.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.calderel.kplayerbox.core.db.DBContract

import java.io.Serializable

class StreamHistory : Serializable {
    /**
     * Without a primary constructor this initializer runs at the start of each secondary
     * constructor, so id stays null unless the JSON constructor overwrites it.
     */
    var id: Int? = null
    val idStream: Int
    val idSerie: Int?
    val idProfile: Int
    /**
     * The creation time is fixed at construction, while date_update can be advanced later.
     */
    val date_create: Long
    var date_update: Long
    var progress: Int
    var playerPosition: Long
    var sync: Boolean
    // series properties
    var season: Int?
    var number: Int?

    var streamType: String

    /**
     * Live entry: progress and playerPosition start at 0, the series fields are null, and
     * streamType is always STREAM_TYPE_LIVE.
     */
    constructor(idStream: Int, idProfile: Int, date_create: Long, date_update: Long) {
        this.idStream = idStream
        this.idSerie = null
        this.idProfile = idProfile
        this.date_create = date_create
        this.date_update = date_update
        this.progress = 0
        this.sync = false
        this.season = null
        this.number = null
        this.streamType = DBContract.StreamHistoryEntry.STREAM_TYPE_LIVE
        playerPosition = 0
    }

    /**
     * Entry with caller-supplied progress, position and type; idSerie, season and number stay
     * null.
     */
    constructor(idStream: Int, idProfile: Int, date_create: Long, date_update: Long,
                progress: Int, playerPosition: Long, streamType: String) {
        this.idStream = idStream
        this.idSerie = null
        this.idProfile = idProfile
        this.date_create = date_create
        this.date_update = date_update
        this.progress = progress
        this.sync = false
        this.season = null
        this.number = null
        this.streamType = streamType
        this.playerPosition = playerPosition
    }

    /**
     * Series form: the only local constructor that fills idSerie, season and number alongside
     * idStream.
     */
    constructor(idStream: Int, idSerie: Int, idProfile: Int, date_create: Long, date_update: Long,
                progress: Int, playerPosition: Long, season: Int, number: Int, streamType: String) {
        this.idStream = idStream
        this.idSerie = idSerie
        this.idProfile = idProfile
        this.date_create = date_create
        this.date_update = date_update
        this.progress = progress
        this.sync = false
        this.season = season
        this.number = number
        this.streamType = streamType
        this.playerPosition = playerPosition
    }

    /**
     * Used for JSON. id, idSerie, season and number may be null, as the live and non-series
     * constructors leave them. sync is read from the input, not reset to false.
     */
    @JsonCreator
    constructor(@JsonProperty("id") id: Int?, @JsonProperty("id_stream") idStream: Int, @JsonProperty("id_serie") idSerie: Int?,
                @JsonProperty("id_profile") idProfile: Int, @JsonProperty("date_create") date_create: Long,
                @JsonProperty("date_update") date_update: Long, @JsonProperty("progress") progress: Int,
                @JsonProperty("player_position") playerPosition: Long, @JsonProperty("season") season: Int?,
                @JsonProperty("number") number: Int?, @JsonProperty("stream_type") streamType: String,
                @JsonProperty("sync") sync: Boolean) {
        this.id = id
        this.idStream = idStream
        this.idSerie = idSerie
        this.idProfile = idProfile
        this.date_create = date_create
        this.date_update = date_update
        this.progress = progress
        this.sync = sync
        this.season = season
        this.number = number
        this.streamType = streamType
        this.playerPosition = playerPosition
    }
}

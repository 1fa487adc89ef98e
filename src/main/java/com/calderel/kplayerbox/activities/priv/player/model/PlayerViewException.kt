/*
 * Holds a PlayerErrorType and an optional message for error callbacks; the one-argument
 * constructor leaves the message null.
 */
package com.calderel.kplayerbox.activities.priv.player.model

import com.calderel.kplayerbox.core.type.PlayerErrorType

class PlayerViewException {
    val type: PlayerErrorType
    val message: String?

    constructor(type: PlayerErrorType) {
        this.type = type
        message = null
    }

    constructor(type: PlayerErrorType, message: String?) {
        this.type = type
        this.message = message
    }
}

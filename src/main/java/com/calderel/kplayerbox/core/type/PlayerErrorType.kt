/*
 * Error kinds a player reports; RENDERER makes the live player show a codec warning.
 */
package com.calderel.kplayerbox.core.type

enum class PlayerErrorType {
    SOURCE,
    RENDERER,
    UNEXPECTED
}

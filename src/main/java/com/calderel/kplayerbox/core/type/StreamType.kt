/*
 * Stream formats passed to a player; live channels are played as HLS.
 */
package com.calderel.kplayerbox.core.type

enum class StreamType {
    HLS,
    MP4
}

/*
 * Renders the first programme's start and stop through the given format, e.g. "20:00  -  21:30"
 * for HH:mm; needs a non-empty programme.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import com.calderel.kplayerbox.core.model.LiveProgram
import java.text.SimpleDateFormat

fun firstProgramTimes(liveProgram: LiveProgram, simpleDateFormat: SimpleDateFormat):String {
    return String.format(
        "%s  -  %s",
        simpleDateFormat.format(
            liveProgram.programme[0].start
        ),
        simpleDateFormat.format(liveProgram.programme[0].stop)
    )
}

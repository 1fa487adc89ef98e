/*
 * Renders the second programme's start and stop through the given format as "start  -  stop";
 * requires at least two programme entries.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import com.calderel.kplayerbox.core.model.LiveProgram
import java.text.SimpleDateFormat

fun secondProgramTimes(liveProgram: LiveProgram, simpleDateFormat: SimpleDateFormat): String {

    return String.format(
        "%s  -  %s",
        simpleDateFormat.format(
            liveProgram.programme[1].start
        ),
        simpleDateFormat.format(liveProgram.programme[1].stop)
    )
}

/*
 * Labels the second programme's length in minutes, e.g. "45 min"; needs at least two programme
 * entries.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import com.calderel.kplayerbox.core.helper.ServiceHelper
import com.calderel.kplayerbox.core.model.LiveProgram

suspend fun secondProgramDuration(liveProgram: LiveProgram): String {
    return ServiceHelper.getProgramDurationInMins(liveProgram.programme[1])
        .toString() + " min"
}

/*
 * Labels the first programme's remaining minutes, e.g. "+12 min"; an empty programme list throws.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import com.calderel.kplayerbox.core.helper.ServiceHelper
import com.calderel.kplayerbox.core.model.LiveProgram

suspend fun firstProgramRemaining(liveProgram: LiveProgram): String {
    return "+" + ServiceHelper.getProgramTimeRemainingInMins(liveProgram.programme[0]) + " min"
}

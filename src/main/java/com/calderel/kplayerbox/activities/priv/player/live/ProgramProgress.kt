/*
 * Passes the first programme entry to ServiceHelper and returns its progress value unchanged.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import com.calderel.kplayerbox.core.helper.ServiceHelper
import com.calderel.kplayerbox.core.model.LiveProgram

fun programProgress(liveProgram: LiveProgram): Int {
    return ServiceHelper.getProgramProgress(liveProgram.programme[0])
}

package com.calderel.kplayerbox.activities.priv.player.vod

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import java.io.Serializable

/** The intent the detail screens put together: the item under [key] and the start position. */
internal fun playerIntent(cls: Class<out Activity>, key: String, item: Serializable, position: Long = 0L): Intent =
    Intent(RuntimeEnvironment.getApplication(), cls).putExtras(Bundle().apply {
        putSerializable(key, item)
        putSerializable("playbackPosition", position)
    })

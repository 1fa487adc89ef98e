/*
 * Callback the series rows use to report a clicked Serie.
 */
package com.calderel.kplayerbox.activities.priv.vod.series

import com.calderel.kplayerbox.core.model.Serie

interface SeriesListener {
    fun onSerieClick(serie: Serie)
}

/*
 * Callbacks through which the episode and season adapters report selection changes and episode
 * clicks.
 */
package com.calderel.kplayerbox.activities.priv.vod.serie

import com.calderel.kplayerbox.core.model.SerieEpisode

interface SerieEpisodeListener {
    fun onEpisodeChange(seasonNumber: Int)
    fun onEpisodeClick(episode: SerieEpisode)
    fun onSeasonChange(seasonNumber: Int)
}

/*
 * Receives the movie of a card clicked in any movie row.
 */
package com.calderel.kplayerbox.activities.priv.vod.movies

import com.calderel.kplayerbox.core.model.Movie

interface MoviesListener {
    fun onMovieClick(movie: Movie)
}

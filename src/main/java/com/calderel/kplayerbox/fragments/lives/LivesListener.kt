/*
 * Lets the lives grid report a tapped channel to its host.
 */
package com.calderel.kplayerbox.fragments.lives

import com.calderel.kplayerbox.core.model.Live

interface LivesListener {
    fun onLiveClick(live: Live)
}

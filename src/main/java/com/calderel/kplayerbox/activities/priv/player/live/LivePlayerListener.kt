/*
 * Callbacks through which the live player's lists report category selection and channel focus,
 * clicks and long clicks; the categories adapter calls the two category methods.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.Live

interface LivePlayerListener {
    fun onCategoryClick(position: Int)
    fun onCategoryChange(category: Category)
    fun onLiveFocusChange(live: Live?, pos: Int)
    fun onLiveClick(live: Live?, pos: Int)
    fun onLiveLongClick(pos: Int, live: Live?)
}

/*
 * Callbacks from the search adapters for a category change, a vod click and a list replacement.
 */
package com.calderel.kplayerbox.activities.priv.search

import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.Vod

interface SearchListener {

    fun onCategoryChange(category: Category)
    fun onVodClick(vod: Vod)
    fun onListChanged()
}

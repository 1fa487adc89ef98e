/*
 * Leanback vertical grid for the category list that steers D-pad moves out of the list. Up goes to
 * focusUp only while the first category is selected. Down goes to focusDown whenever it is set.
 * Every other move uses the default focus search. The adapter must be a SearchCategoryAdapter,
 * since focusSearch casts it.
 */
package com.calderel.kplayerbox.activities.priv.search

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.leanback.widget.VerticalGridView

class SearchCategoryVerticalGridView : VerticalGridView {

    private val TAG: String = "SearchCategoryVerticalGridView"
    private var mContext: Context? = null
    private var focusUp: View? = null
    private var focusDown: View? = null

    constructor(context: Context?) : super(context) {
        mContext = context
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        mContext = context
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        mContext = context
    }

    fun setNextFocusViews(focusUp: View?, focusDown: View) {
        this.focusUp = focusUp
        this.focusDown = focusDown
    }

    fun setFocusUpView(focusUp: View) {
        this.focusUp = focusUp
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        val adapter = this.adapter as SearchCategoryAdapter
        val selectedPosition = adapter.selectedPos

        // Example: with selectedPos 2, up stays inside the grid, and with selectedPos 0 it jumps
        // to focusUp. Down does not look at the position.
        if (direction == View.FOCUS_UP && this.focusUp != null && selectedPosition == 0) {
            return this.focusUp
        } else if (direction == View.FOCUS_DOWN && this.focusDown != null) {
            return this.focusDown
        }
        return super.focusSearch(focused, direction)
    }
}

/*
 * A custom ConstraintLayout that inflates layout_settings_tab into itself on construction;
 * @JvmOverloads supplies the usual view constructors so it can be declared in XML.
 */
package com.calderel.kplayerbox.activities.priv.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.calderel.kplayerbox.R

class SettingsTab @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.layout_settings_tab, this)
    }
}

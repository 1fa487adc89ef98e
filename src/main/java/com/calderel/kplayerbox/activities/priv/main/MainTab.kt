/*
 * A tab bar view that inflates its layout, arranges its buttons through the Flow helper `flow`,
 * and marks the first button and `lbl_menu_live` pink at construction. Each call to clickedItem
 * records the new position and, if it differs from the last one, tints every other button white
 * and the chosen one pink. It then sets the title text and animates it in. Finally it moves
 * `lbl_menu_live` to sit right after the chosen button in the flow's id order, animated by a
 * delayed transition on `cl`.
 */
package com.calderel.kplayerbox.activities.priv.main

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.transition.AutoTransition
import androidx.transition.Slide
import androidx.transition.TransitionManager

import com.google.android.material.button.MaterialButton
import com.calderel.kplayerbox.R

import kotlinx.android.synthetic.main.layout_main_tab.view.*

class MainTab @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    val tabNames = listOf("TV", "Configuração")

    // Index of the current tab. clickedItem copies it into previousClickedPosition before
    // overwriting it, so a repeat click still updates both fields before returning early.
    var lastClickedPosition = 0
    var previousClickedPosition = 0

    private val titleAlphaAnimator: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(lbl_menu_title, "alpha", 0f, 1f).apply {
            startDelay = duration / 3
            duration = 300
        }
    }

    private val titleSlideAnimator by lazy {
        // Start offset of the title slide: screen width minus five `btn_menu_live` widths. For
        // example, a 1080 px screen and 120 px buttons give 480 px. Because the animator is lazy,
        // the button width is read on first use, not at construction.
        val width = (resources.displayMetrics.widthPixels) - (btn_menu_live.width * 5)

        ObjectAnimator.ofFloat(lbl_menu_title, "translationX", width.toFloat(), 0f).apply {
            interpolator = FastOutSlowInInterpolator()
            duration = 300
        }
    }

    private val transition by lazy {
        AutoTransition()
            .apply {
                // The title is excluded so that only its own fade and slide animators move it, not
                // the layout transition.
                excludeTarget(lbl_menu_title, true)
                interpolator = FastOutSlowInInterpolator()
                duration = 300
            }
    }

    init {
        inflate(context, R.layout.layout_main_tab, this)

        val slide = Slide(Gravity.RIGHT)
        slide.duration = 1000
        slide.startDelay = 0

        // The first referenced id is taken as the initially selected button.
        flow.referencedIds.toMutableList().also { list ->
            findViewById<MaterialButton>(list[0]).apply {
                iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorBasePink))
            }
            lbl_menu_live
                .setTextColor(ContextCompat.getColor(context, R.color.colorBasePink))
        }
    }

    fun clickedItem(position: Int) {
        val references = flow.referencedIds

        references.toMutableList().also { list ->
            if (list.size < position)
                return

            // This must start before `flow.referencedIds` is reassigned at the end, so that the
            // reordering is animated.
            TransitionManager.beginDelayedTransition(cl, transition)

            previousClickedPosition = lastClickedPosition
            lastClickedPosition = position

            if (position == previousClickedPosition)
                return

            lbl_menu_title.run {
                alpha = 0f
            }

            // remove lbl_menu_live from the flow
            list.remove(R.id.lbl_menu_live)

            // Once `lbl_menu_live` is removed, list indices line up with button positions. For
            // example, [b0, live, b1] becomes [b0, b1], so position 1 picks b1.
            list.filterIndexed { i, _ ->
                i != position
            }.forEach {
                findViewById<MaterialButton>(it).apply {
                    iconTint = ColorStateList.valueOf(ContextCompat.getColor(this@MainTab.context, R.color.colorWhite))
                }
            }

            findViewById<MaterialButton>(list[position]).apply {
                iconTint = ColorStateList.valueOf(ContextCompat.getColor(this@MainTab.context, R.color.colorBasePink))
            }

            lbl_menu_live
                .setTextColor(ContextCompat.getColor(context, R.color.colorBasePink))

            lbl_menu_title.run {
                text = tabNames[position]
            }.also {
                // Moving to a higher index fades and slides the title in; moving to a lower one
                // only fades it.
                if (previousClickedPosition<lastClickedPosition) {
                    AnimatorSet().apply {
                        playTogether(titleAlphaAnimator, titleSlideAnimator)
                    }.start()
                }
                else  {
                    titleAlphaAnimator.start()
                }
            }

            // add lbl_menu_live after the selected button
            list.add(position+1, R.id.lbl_menu_live)
            // Writing the array back reorders the flow. With position 1, [b0, b1] becomes [b0, b1,
            // live].
            flow.referencedIds = list.toIntArray()
        }
    }
}

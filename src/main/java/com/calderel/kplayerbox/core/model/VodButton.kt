/*
 * Describes one button with icon, text, optional subtitle, progress and status, and holds one
 * click action. The three constructors fill the fields they do not receive with defaults: progress
 * 0, subtitle null or icon 0.
 */
package com.calderel.kplayerbox.core.model

import kotlin.Unit

class VodButton {
    val icon: Int
    val text: String
    val subtitle: String?
    val progress: Int
    val status: Boolean
    private lateinit var mOnClickListener: () -> Unit

    constructor(icon: Int, text: String, progress: Int, status: Boolean) {
        this.icon = icon
        this.text = text
        this.subtitle = null
        this.progress = progress
        this.status = status
    }

    constructor(icon: Int, text: String, status: Boolean) {
        this.icon = icon
        this.text = text
        this.subtitle = null
        this.progress = 0
        this.status = status
    }

    constructor(text: String, subtitle: String, status: Boolean) {
        this.icon = 0
        this.text = text
        this.subtitle = subtitle
        this.progress = 0
        this.status = status
    }

    fun setOnClickListener(onClickListener: () -> Unit) {
        this.mOnClickListener = onClickListener
    }

    /**
     * Needs setOnClickListener first; otherwise reading the lateinit throws
     * UninitializedPropertyAccessException. Only the last listener set is called.
     */
    fun notifyListeners() {
        mOnClickListener()
    }
}

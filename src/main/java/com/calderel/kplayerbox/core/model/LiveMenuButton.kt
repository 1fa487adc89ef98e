/*
 * Models a menu entry with either an icon or a subtitle, plus a click callback that must be
 * registered before listeners are notified.
 */
package com.calderel.kplayerbox.core.model

class LiveMenuButton {
    val icon: Int
    val text: String
    val status: Boolean
    val subtitle: String?

    constructor(icon: Int, text: String, status: Boolean) {
        this.icon = icon
        this.text = text
        this.status = status
        this.subtitle = null
    }

    constructor(text: String, subtitle: String, status: Boolean) {
        this.icon = 0
        this.text = text
        this.status = status
        this.subtitle = subtitle
    }

    /**
     * Wraps the given lambda; each call replaces any earlier listener.
     */
    fun setOnClickListener(onClickListener: (Int) -> Unit) {
        mOnClickListener = { position -> onClickListener(position) }
    }

    /**
     * Throws UninitializedPropertyAccessException if setOnClickListener was never called.
     */
    fun notifyListeners(pos: Int) {
        mOnClickListener.invoke(pos)
    }

    private lateinit var mOnClickListener: (Int) -> Unit
}

package com.calderel.kplayerbox.activities.priv.player.model

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * This is a reference to mOnPlayerClick on one Defaultplayer. get reads the field and set replaces
 * it.
 */
internal class DefaultplayerOnTouch1(defaultplayer: Defaultplayer) : MutablePropertyReference0(defaultplayer) {
    override fun get(): Any? {
        return (this.receiver as Defaultplayer).mOnPlayerClick
    }

    override fun getName(): String {
        return "mOnPlayerClick"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Defaultplayer::class.java)
    }

    /**
     * The cast checks for a function with no arguments. Any other arity fails here rather than on
     * a touch.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(value: Any?) {
        (this.receiver as Defaultplayer).mOnPlayerClick = value as () -> Unit
    }

    override fun getSignature(): String {
        return "getMOnPlayerClick()Lkotlin/jvm/functions/Function0;"
    }
}

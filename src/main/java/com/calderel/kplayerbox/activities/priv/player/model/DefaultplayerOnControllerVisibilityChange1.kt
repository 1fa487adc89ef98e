package com.calderel.kplayerbox.activities.priv.player.model

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * This is a reference to mOnControllerVisibilityChange on one Defaultplayer. get and set work
 * directly on that field.
 */
internal class DefaultplayerOnControllerVisibilityChange1(defaultplayer: Defaultplayer) : MutablePropertyReference0(defaultplayer) {
    override fun get(): Any? {
        return (this.receiver as Defaultplayer).mOnControllerVisibilityChange
    }

    override fun getName(): String {
        return "mOnControllerVisibilityChange"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Defaultplayer::class.java)
    }

    /**
     * Only a one-argument function passes the cast. A mismatched Boolean parameter fails when the
     * callback is invoked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(value: Any?) {
        (this.receiver as Defaultplayer).mOnControllerVisibilityChange = value as (Boolean) -> Unit
    }

    override fun getSignature(): String {
        return "getMOnControllerVisibilityChange()Lkotlin/jvm/functions/Function1;"
    }
}

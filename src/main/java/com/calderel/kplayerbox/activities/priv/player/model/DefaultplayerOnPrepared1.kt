package com.calderel.kplayerbox.activities.priv.player.model

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import com.calderel.kplayerbox.core.type.PlayerStateType

/**
 * This is a reference to mOnPlayerStateChanged on one Defaultplayer. It is interchangeable with
 * DefaultplayerOnCompletion1.
 */
internal class DefaultplayerOnPrepared1(defaultplayer: Defaultplayer) : MutablePropertyReference0(defaultplayer) {
    override fun get(): Any? {
        return (this.receiver as Defaultplayer).mOnPlayerStateChanged
    }

    override fun getName(): String {
        return "mOnPlayerStateChanged"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Defaultplayer::class.java)
    }

    /**
     * The cast checks only for a one-argument function. A wrong parameter type fails when a state
     * is reported.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(value: Any?) {
        (this.receiver as Defaultplayer).mOnPlayerStateChanged = value as (PlayerStateType) -> Unit
    }

    override fun getSignature(): String {
        return "getMOnPlayerStateChanged()Lkotlin/jvm/functions/Function1;"
    }
}

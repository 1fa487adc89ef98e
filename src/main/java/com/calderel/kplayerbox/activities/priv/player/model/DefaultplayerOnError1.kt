package com.calderel.kplayerbox.activities.priv.player.model

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * This is a reference to mOnPlayerError on one Defaultplayer. DefaultplayerOnError2 reads and
 * writes the same field.
 */
internal class DefaultplayerOnError1(defaultplayer: Defaultplayer) : MutablePropertyReference0(defaultplayer) {
    override fun get(): Any? {
        return (this.receiver as Defaultplayer).mOnPlayerError
    }

    override fun getName(): String {
        return "mOnPlayerError"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Defaultplayer::class.java)
    }

    /**
     * Only a one-argument function passes the cast. A wrong parameter type fails when an error is
     * reported.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(value: Any?) {
        (this.receiver as Defaultplayer).mOnPlayerError = value as (PlayerViewException) -> Unit
    }

    override fun getSignature(): String {
        return "getMOnPlayerError()Lkotlin/jvm/functions/Function1;"
    }
}

/*
 * Bound, mutable property reference to a TveFragment's audioFocusManager, the same property
 * HasAudioFocusRef targets; get and set go through the receiver fragment, and name, owner and
 * signature serve Kotlin reflection.
 */
package com.cylara.news.tve

import com.cylara.news.other.AudioFocusManager
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class StopPlayerRef(fragment: TveFragment) :
    MutablePropertyReference0(fragment) {
    override fun get(): Any = (receiver as TveFragment).audioFocusManager
    override fun set(value: Any?) {
        (receiver as TveFragment).audioFocusManager = value as com.cylara.news.other.AudioFocusManager
    }

    override val name: String
        get() = "audioFocusManager"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(TveFragment::class.java)

    override fun getSignature(): String = "getAudioFocusManager()Lcom/cylara/news/other/AudioFocusManager;"
}

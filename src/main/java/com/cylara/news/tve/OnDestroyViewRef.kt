/*
 * Bound, mutable property reference to a TveFragment's cpcEventManager; get and set read and write
 * it on the receiver fragment, and name, owner and signature identify the property for Kotlin
 * reflection.
 */
package com.cylara.news.tve

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class OnDestroyViewRef(fragment: TveFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any = (receiver as TveFragment).cpcEventManager
    override fun set(value: Any?) {
        (receiver as TveFragment).cpcEventManager = value as com.cylara.news.tve.CpcEventManager
    }

    override val name: String
        get() = "cpcEventManager"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(TveFragment::class.java)

    override fun getSignature(): String = "getCpcEventManager()Lcom/cylara/news/tve/CpcEventManager;"
}

/*
 * Bound, mutable property reference to a TveFragment's binding of type FragmentTveBinding; get and
 * set act on the receiver fragment, and name, owner and signature let Kotlin reflection identify
 * the property.
 */
package com.cylara.news.tve

import com.cylara.news.databinding.FragmentTveBinding
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class UpdateLayoutRef(fragment: TveFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any = (receiver as TveFragment).binding
    override fun set(value: Any?) {
        (receiver as TveFragment).binding = value as com.cylara.news.databinding.FragmentTveBinding
    }

    override val name: String
        get() = "binding"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(TveFragment::class.java)

    override fun getSignature(): String = "getBinding()Lcom/cylara/news/databinding/FragmentTveBinding;"
}

package com.welvelia.volume.utils

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// A delegate that runs its initializer on first read and keeps the result; null means not computed yet.
class Lazy<T, V>(private val initializer: (T, KProperty<*>) -> Any?) : ReadOnlyProperty<T, V> {
    var value: Any? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        // An initializer that returns null runs again on every read, because null means not
        // computed.
        if (value == null) {
            value = initializer(thisRef, property)
        }
        return value as V
    }
}

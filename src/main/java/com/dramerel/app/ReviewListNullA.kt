/*
 * Ignores its argument and always answers null, from one shared stateless instance.
 */
package com.dramerel.app

/**
 * Default content type of a [LazyListScope.items] call: `null` for every item.
 */
object ReviewListNullA : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? = null
}

/*
 * A constant function that discards its argument and always returns null.
 */
package com.dramerel.app

object ReviewListNullB : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? = null
}

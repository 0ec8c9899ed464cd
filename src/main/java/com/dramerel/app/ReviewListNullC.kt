/*
 * A stateless singleton that returns null for any argument it receives.
 */
package com.dramerel.app

object ReviewListNullC : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? = null
}

/*
 * Reads the item at the given index, then applies the key function.
 */
package com.dramerel.app

class ReviewListKeyC(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

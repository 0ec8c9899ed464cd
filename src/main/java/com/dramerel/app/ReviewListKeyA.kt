/*
 * Fetches the item at a position and passes it to the key function.
 */
package com.dramerel.app

/**
 * Maps an item index of a [LazyListScope.items] call to the caller's [key]
 * for the item at that index.
 */
class ReviewListKeyA(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * An out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

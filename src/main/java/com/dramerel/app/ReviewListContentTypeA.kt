/*
 * Fetches the item at a position and returns the content-type function's answer, which may be
 * null.
 */
package com.dramerel.app

/**
 * Maps an item index of a [LazyListScope.items] call to the caller's
 * [contentType] for the item at that index.
 */
class ReviewListContentTypeA(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

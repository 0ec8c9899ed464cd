/*
 * Reads the item at the given index and applies the content-type function, null allowed.
 */
package com.dramerel.app

class ReviewListContentTypeC(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

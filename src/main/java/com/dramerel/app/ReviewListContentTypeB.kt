/*
 * Returns the possibly null content type of the item at an index.
 */
package com.dramerel.app

class ReviewListContentTypeB(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

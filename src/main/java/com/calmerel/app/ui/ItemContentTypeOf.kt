/*
 * Turns a per-item content-type function into a lookup by index into items, and an out-of-range
 * index throws.
 */
package com.calmerel.app.ui

internal class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

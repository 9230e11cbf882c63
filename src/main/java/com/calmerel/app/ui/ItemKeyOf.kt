/*
 * Turns a per-item key function into a lookup by index into items, and an out-of-range index
 * throws.
 */
package com.calmerel.app.ui

internal class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

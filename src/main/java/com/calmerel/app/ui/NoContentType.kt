/*
 * Returns null for every input, whatever its type.
 */
package com.calmerel.app.ui

internal object NoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}

/*
 * Turns a list index into contentType applied to that item; out-of-range indices throw.
 */
package com.norsarix.app.ui.setups

class ItemContentTypeLookup(
    private val contentType: (@ParameterName(name = "item") Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

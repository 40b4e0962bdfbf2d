/*
 * Turns a list index into key applied to that item; out-of-range indices throw.
 */
package com.norsarix.app.ui.setups

class ItemKeyLookup(
    private val key: (@ParameterName(name = "item") Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}

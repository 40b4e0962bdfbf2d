/*
 * Returns null for every valid index, and out-of-range indices throw.
 */
package com.norsarix.app.ui.quickadd

private class BatchAddScreenItemType<T>(
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        this.items.get(index)
        return null
    }
}

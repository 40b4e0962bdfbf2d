package com.norsarix.app.ui.quickadd

/**
 * Pairs a list index with its item for the key function.
 */
private class BatchAddScreenItemKey<T>(
    private val key: Function2<Int, T, Any>, private val items: List<T>
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = this.key.invoke(index, this.items.get(index))
}

package com.norsarix.app.ui.quickadd

/**
 * Pairs a list index with its item for the key function.
 */
private class BatchAddScreenItemKey<T>(
    private val key: Function2<Int, T, Any>, private val items: List<T>
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when p1 is outside items.
     */
    override fun invoke(p1: Int): Any = this.key.invoke(p1, this.items.get(p1))
}

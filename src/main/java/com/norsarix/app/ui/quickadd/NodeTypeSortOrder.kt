/*
 * Orders node types ascending by sortOrder; equal values compare as ties.
 */
package com.norsarix.app.ui.quickadd

import com.norsarix.app.data.model.NodeType

internal class NodeTypeSortOrder : Comparator<NodeType> {
    override fun compare(a: NodeType, b: NodeType): Int = compareValues(a.sortOrder, b.sortOrder)
}

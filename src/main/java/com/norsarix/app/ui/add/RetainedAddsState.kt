/*
 * Screen state for the retained-Adds list. It starts as loading, with no entries and no error.
 */
package com.norsarix.app.ui.add

import com.norsarix.app.data.model.RetainedAddSummary

data class RetainedAddsState(
    val loading: Boolean = true,
    val entries: List<RetainedAddSummary> = emptyList(),
    val error: String? = null,
)

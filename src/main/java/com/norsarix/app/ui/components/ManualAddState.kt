/*
 * Immutable UI state for manual adds; the defaults describe a hidden, idle form with no options,
 * error or pending correction.
 */
package com.norsarix.app.ui.components

import com.norsarix.app.ai.RetainedAddCorrection
import com.norsarix.app.data.model.NodeType
import com.norsarix.app.data.model.Owner

data class ManualAddState(val form: AddItemForm? = null, val types: List<NodeType> = emptyList(), val owners: List<Owner> = emptyList(), val visible: Boolean = false, val busy: Boolean = false, val error: String? = null, val correction: RetainedAddCorrection? = null)

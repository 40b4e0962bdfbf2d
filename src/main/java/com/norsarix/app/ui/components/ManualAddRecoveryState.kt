/*
 * A saved manual-add handle, if any, plus whether the form is visible.
 */
package com.norsarix.app.ui.components

data class ManualAddRecoveryState(val handle: String?, val visible: Boolean)

/*
 * Click callback that passes its captured preset conflict to the view model's dismiss when
 * invoked.
 */
package com.norsarix.app.ui.setups

import com.norsarix.app.data.repository.PresetConflict

class DismissConflictAction
    (
    private val viewModel: PresetLibraryViewModel,
    private val conflict: PresetConflict,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismiss(conflict)
    }
}

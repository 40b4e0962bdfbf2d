package com.norsarix.app.ui.setups

import com.norsarix.app.data.repository.PersonalPreset

/** Click handlers that hold their preset, so one instance can be remembered and reused. */
class EditPresetAction(private val viewModel: PresetLibraryViewModel, private val preset: PersonalPreset) : () -> Unit {
    override fun invoke() = viewModel.edit(preset)
}

class DeletePresetAction(private val viewModel: PresetLibraryViewModel, private val preset: PersonalPreset) : () -> Unit {
    override fun invoke() = viewModel.delete(preset)
}

class CopyPresetToCloudAction(private val viewModel: PresetLibraryViewModel, private val preset: PersonalPreset) : () -> Unit {
    override fun invoke() = viewModel.addToCloud(preset)
}

package com.norsarix.app.ui.setups

import com.norsarix.app.data.repository.PersonalPreset

/** Click handlers that hold their preset, so one instance can be remembered and reused. */
class PresetCardAction1(private val viewModel: PresetLibraryViewModel, private val preset: PersonalPreset) : () -> Unit {
    override fun invoke() = viewModel.edit(preset)
}

class PresetCardAction2(private val viewModel: PresetLibraryViewModel, private val preset: PersonalPreset) : () -> Unit {
    override fun invoke() = viewModel.delete(preset)
}

class PresetCardAction3(private val viewModel: PresetLibraryViewModel, private val preset: PersonalPreset) : () -> Unit {
    override fun invoke() = viewModel.addToCloud(preset)
}

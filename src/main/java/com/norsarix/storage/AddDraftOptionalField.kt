/*
 * Names the seven optional pieces of state an add draft may hold.
 */
package com.norsarix.storage

enum class AddDraftOptionalField {
    SourceImage,
    Crop,
    CropPending,
    Editor,
    EditorError,
    AnalysisOrigin,
    Correction,
}

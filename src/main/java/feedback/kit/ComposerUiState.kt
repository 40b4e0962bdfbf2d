package feedback.kit

import java.io.File

/** State of the feedback composer. */
sealed class ComposerUiState {
    /** Nothing on screen. */
    data object Idle : ComposerUiState()
    /** Screen-capture permission is needed before the composer can open. */
    data class NeedsCapturePermission(val sdkTooOld: Boolean) : ComposerUiState()
    /** Composer open with a screenshot. */
    data class Open(
        val screenshot: File,
        val dump: SessionDump,
        val snapBoxes: List<UiSnapBox> = emptyList(),
        val message: String = "",
        val annotations: List<RegionAnnotation> = emptyList(),
        val submitting: Boolean = false,
        val error: String? = null,
    ) : ComposerUiState()
}

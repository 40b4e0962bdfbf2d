package feedback.kit

import java.io.File

/** Result of a capture attempt. */
sealed class CaptureOutcome {
    data class Ready(val file: File) : CaptureOutcome()
    /**
     * sdkTooOld is the same flag ComposerUiState.NeedsCapturePermission carries.
     */
    data class NeedsPermission(val sdkTooOld: Boolean) : CaptureOutcome()
}

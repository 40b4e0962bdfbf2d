/*
 * Renders the submit button's inner row from the composer's Open state, driven only by its
 * submitting flag.
 */
package feedback.kit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the composer's submit button: a spinner while sending, then the label.
@Composable
internal fun RowScope.SubmitButtonContent(
    state: ComposerUiState.Open,
) {
    // Spinner and spacer appear only while submitting, so the label shifts right by 26 dp (18 + 8)
    // during sending.
    if (state.submitting) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.onPrimary,
        )
        Spacer(Modifier.width(8.dp))
    }
    // The same flag picks the label, keeping spinner and text in step.
    Text(if (state.submitting) "Sending" else "Submit")
}

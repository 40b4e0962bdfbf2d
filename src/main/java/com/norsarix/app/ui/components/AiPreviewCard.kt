/*
 * Renders a card that previews an AI suggestion with a photo, a type badge, a confidence badge,
 * text details and action buttons. AiPreviewCard reads the screen orientation and lays the parts
 * out either side by side or stacked, handing the same data to four private helpers. The
 * confidence is turned into a whole percentage once, and its color band is shared with the badge.
 * SuggestionPhoto keeps its own index state, so a failed image load moves on to the next source.
 */
package com.norsarix.app.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norsarix.app.ai.AiSuggestion
import com.norsarix.app.ui.theme.badgeLight
import com.norsarix.app.ui.theme.cardSurface
import com.norsarix.app.ui.theme.error
import com.norsarix.app.ui.theme.onSurface
import com.norsarix.app.ui.theme.onSurfaceSecondary
import com.norsarix.app.ui.theme.primary
import com.norsarix.app.ui.theme.secondary
import com.norsarix.app.ui.theme.success
import com.norsarix.app.ui.theme.warning

/**
 * A null onDiscard hides the Discard button, and a null placementLabel hides the placement line.
 * When both image inputs are null no photo is drawn, but the spacer after it is still laid out.
 */
@Composable
fun AiPreviewCard(
    suggestion: AiSuggestion,
    typeLabel: String,
    placementLabel: String? = null,
    cropImageUrl: String? = null,
    fallbackImage: Any? = null,
    onConfirm: () -> Unit,
    onDiscard: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val orientation = LocalConfiguration.current.orientation
    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
    // Multiplying then calling toInt truncates toward zero, so a confidence of 0.799 gives 79.9
    // and then 79, which lands in the warning band rather than success.
    val confidencePct = (suggestion.confidence * 100).toInt()
    // The bands are 80 and above for success and 50 to 79 for warning. Anything below 50,
    // including negative values, gets error.
    val confidenceColor = when {
        confidencePct >= 80 -> success
        confidencePct >= 50 -> warning
        else -> error
    }

    ElevatedCard(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = cardSurface)
    ) {
        // Landscape puts a fixed 120dp cropped square beside a weighted text column and allows two
        // description lines. Portrait uses a full-width photo capped at 120dp high, scaled to fit,
        // and allows four lines.
        if (isLandscape) {
            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                SuggestionPhoto(
                    cropImageUrl = cropImageUrl,
                    fallbackImage = fallbackImage,
                    name = suggestion.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(120.dp).clip(RoundedCornerShape(8.dp))
                )
                Spacer(Modifier.width(12.dp))
                // The weight lets the text column take the width left after the photo and spacer,
                // so long text wraps instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    TypeAndConfidence(typeLabel, confidencePct, confidenceColor)
                    SuggestionCopy(suggestion, placementLabel, maxLines = 2)
                    ActionRow(onConfirm, onDiscard)
                }
            }
        } else {
            Column(modifier = Modifier.padding(16.dp)) {
                SuggestionPhoto(
                    cropImageUrl = cropImageUrl,
                    fallbackImage = fallbackImage,
                    name = suggestion.name,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 120.dp).clip(RoundedCornerShape(8.dp))
                )
                Spacer(Modifier.height(12.dp))
                TypeAndConfidence(typeLabel, confidencePct, confidenceColor)
                SuggestionCopy(suggestion, placementLabel, maxLines = 4)
                ActionRow(onConfirm, onDiscard)
            }
        }
    }
}

@Composable
private fun TypeAndConfidence(typeLabel: String, confidencePct: Int, confidenceColor: Color) {
    // SpaceBetween pins the type badge to the start edge and the confidence badge to the end edge.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Surface(shape = RoundedCornerShape(16.dp), color = badgeLight) {
            Text(typeLabel, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = primary, style = MaterialTheme.typography.labelSmall)
        }
        // The badge uses the band color at 15% alpha as its background and the full-strength color
        // for its text, so both come from the single confidenceColor.
        Surface(shape = RoundedCornerShape(16.dp), color = confidenceColor.copy(alpha = 0.15f)) {
            Text("$confidencePct%", modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = confidenceColor, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun SuggestionCopy(
    suggestion: AiSuggestion,
    placementLabel: String?,
    maxLines: Int
) {
    Spacer(Modifier.height(8.dp))
    // The 4dp spacer sits inside the check, so no gap is left when there is no placement label.
    if (placementLabel != null) {
        Text(
            placementLabel,
            style = MaterialTheme.typography.bodySmall,
            color = secondary
        )
        Spacer(Modifier.height(4.dp))
    }
    Text(suggestion.name, style = MaterialTheme.typography.titleMedium)
    // isNullOrBlank skips null, empty and whitespace-only descriptions, and their leading spacer
    // goes with them.
    if (!suggestion.description.isNullOrBlank()) {
        Spacer(Modifier.height(4.dp))
        Text(
            suggestion.description,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = maxLines
        )
    }
    // Attributes with a blank name or value are dropped. If none remain, the 8dp spacer before the
    // list is skipped too.
    val attrs = suggestion.attributes.filter { it.name.isNotBlank() && it.value.isNotBlank() }
    if (attrs.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        attrs.forEach { attr ->
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    "${attr.name}: ",
                    style = MaterialTheme.typography.bodySmall,
                    color = onSurfaceSecondary
                )
                Text(
                    attr.value,
                    style = MaterialTheme.typography.bodySmall,
                    color = onSurface
                )
            }
        }
    }
}

@Composable
private fun ActionRow(onConfirm: () -> Unit, onDiscard: (() -> Unit)?) {
    Spacer(Modifier.height(12.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        // Discard and its 8dp gap appear only when a callback is given. The End arrangement keeps
        // Use This at the right edge either way.
        if (onDiscard != null) {
            OutlinedButton(onClick = onDiscard, colors = ButtonDefaults.outlinedButtonColors(contentColor = error)) {
                Text("Discard")
            }
            Spacer(Modifier.width(8.dp))
        }
        Button(onClick = onConfirm, colors = ButtonDefaults.buttonColors(containerColor = success)) {
            Text("Use This")
        }
    }
}

@Composable
private fun SuggestionPhoto(
    cropImageUrl: String?,
    fallbackImage: Any?,
    name: String,
    contentScale: ContentScale,
    modifier: Modifier
) {
    // The sources are ordered with the crop URL first and the fallback second. The list is rebuilt
    // only when either input changes.
    val sources = remember(cropImageUrl, fallbackImage) {
        buildList {
            cropImageUrl?.let { add(it) }
            fallbackImage?.let { add(it) }
        }
    }
    if (sources.isEmpty()) return
    // Keying the index to the same inputs resets it to 0 whenever the sources change, so a new
    // suggestion starts from its first image again.
    var sourceIndex by remember(cropImageUrl, fallbackImage) { mutableStateOf(0) }
    // getOrNull returns early instead of throwing if the index is ever past the end of the list.
    val model = sources.getOrNull(sourceIndex) ?: return
    // When a load fails, onError moves the index forward and the image recomposes with the next
    // model. With both sources, a failed crop URL switches to the fallback. If the fallback also
    // fails, the index is already at lastIndex and stays there.
    AsyncImage(
        model = model,
        contentDescription = name,
        contentScale = contentScale,
        modifier = modifier,
        onError = {
            // Move on to the next image source when the current one fails to load
            if (sourceIndex < sources.lastIndex) sourceIndex++
        }
    )
}

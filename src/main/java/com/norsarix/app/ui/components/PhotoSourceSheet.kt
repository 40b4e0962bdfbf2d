/*
 * Shows a modal bottom sheet that offers the camera or the gallery as a photo source, and copies a
 * picked content Uri into a cache file. The sheet only forwards taps to the caller's callbacks. It
 * does not open the camera or picker itself, and it does not close itself after a choice; the
 * caller decides when to hide it. copyUriToCache passes InventoryPhotoInputs.copy a lambda that
 * opens the Uri's input stream. The Context extension simply delegates to the plain function.
 */
package com.norsarix.app.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.portrait.InventoryPhotoInputs
import java.io.File

/**
 * Bottom sheet letting the user choose between the camera and the gallery
 * as the source of a photo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoSourceSheet(
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The test tag gives UI tests a stable handle on the sheet. The same holds for each button's
    // tag below.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("portrait.sourceSheet"),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Add a photo",
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // The buttons fill the sheet's width, so the whole row can be tapped, not just the
            // label.
            TextButton(
                onClick = onCamera,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("portrait.source.camera"),
            ) {
                Text(text = "Take a photo")
            }
            TextButton(
                onClick = onGallery,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("portrait.source.gallery"),
            ) {
                Text(text = "Choose from gallery")
            }
        }
    }
}

/**
 * Copies the content behind [uri] into a cache `File` through
 * [InventoryPhotoInputs.copy]; fails if the stream can't be opened.
 */
fun copyUriToCache(context: Context, uri: Uri, photos: InventoryPhotoInputs): File {
    return photos.copy {
        // ContentResolver.openInputStream may return null. error() turns that case into an
        // IllegalStateException that carries this message.
        context.contentResolver.openInputStream(uri)
            ?: error("Couldn't read that photo")
    }
}

/**
 * The extension compiles to the same JVM signature (Context, Uri, InventoryPhotoInputs) as the
 * plain function above. It therefore needs its own JVM name to avoid a clash.
 */
@JvmName("copyUriToCacheFrom")
fun Context.copyUriToCache(uri: Uri, photos: InventoryPhotoInputs): File = copyUriToCache(this, uri, photos)

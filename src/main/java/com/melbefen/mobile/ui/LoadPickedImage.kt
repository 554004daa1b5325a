/*
 * Reads a picked file from a URI into Compose state: its bytes, name and MIME type, plus a preview
 * decoded off the caller's dispatcher.
 */
package com.melbefen.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPickedImage(
    context: Context,
    uri: Uri,
    error: MutableState<String?>,
    pickedBytes: MutableState<ByteArray?>,
    pickedName: MutableState<String?>,
    pickedMime: MutableState<String?>,
    preview: MutableState<ImageBitmap?>,
) {
    val (bytes, name, mime) = readPickedFile(context, uri)
    // A null or empty read sets the error and returns before any state changes, so the previous
    // pick and preview stay intact.
    if (bytes == null || bytes.isEmpty()) {
        error.value = "Immagine non leggibile."
        return
    }
    pickedBytes.value = bytes
    pickedName.value = name
    pickedMime.value = mime
    // Decoding runs on Dispatchers.Default so the caller's thread is not blocked, and the error is
    // cleared only after the preview is set.
    preview.value = withContext(Dispatchers.Default) { decodePreview(bytes) }
    error.value = null
}

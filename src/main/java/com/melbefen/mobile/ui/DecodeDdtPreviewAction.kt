/*
 * Holds picked photo bytes so that a suspend call can turn them into a preview bitmap through
 * decodePreview.
 */
package com.melbefen.mobile.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

private class DecodeDdtPreviewAction(
    private val bytes: ByteArray,
) {
    suspend operator fun invoke(scope: CoroutineScope): ImageBitmap? = decodePreview(bytes)
}

package com.melbefen.mobile.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

private class DecodeDdtPreviewAction(
    private val bytes: ByteArray,
) : suspend CoroutineScope.() -> ImageBitmap? {
    /**
     * The scope receiver is unused, and the result may be null.
     */
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? = decodeDdtPreview(bytes)
}

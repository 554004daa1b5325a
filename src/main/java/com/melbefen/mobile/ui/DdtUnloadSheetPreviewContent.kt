/*
 * Draws the photo part of the unload sheet: an optional preview with a remove action, then a row
 * that opens the system content picker for images, then a format hint. Three shared states drive
 * it: the preview bitmap, the picked bytes and the picked name. This class never fills them; it
 * only reads them and resets all three to null. The preview block depends on the bitmap alone,
 * while the picker label depends on the bytes, so the two can disagree.
 */
package com.melbefen.mobile.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.ui.theme.Brand

internal class DdtUnloadSheetPreviewContent(
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val previewState: MutableState<ImageBitmap?>,
    private val pickedBytesState: MutableState<ByteArray?>,
    private val pickedNameState: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The preview and its remove row appear only while a bitmap is set. With a null preview,
        // only the picker row and the hint are shown.
        previewState.value?.let { bmp ->
            Image(
                bitmap = bmp,
                contentDescription = "Foto scelta",
                modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).clip(RoundedCornerShape(12.dp)).border(1.dp, Brand.line, RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Fit,
            )
            Row(
                modifier = Modifier.clickableText {
                    // All three states are cleared together so they stay in step. After removal
                    // the preview block disappears, and the label below returns to "Scegli dalla
                    // libreria" because it checks the bytes.
                    pickedBytesState.value = null
                    pickedNameState.value = null
                    previewState.value = null
                }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Delete, null, Modifier.size(16.dp), tint = Brand.red)
                Spacer(Modifier.width(8.dp))
                Text("Rimuovi foto", color = Brand.red, fontSize = 15.sp)
            }
        }
        Row(
            modifier = Modifier.clickableText { picker.launch("image/*") }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.PhotoLibrary, null, Modifier.size(18.dp), tint = Brand.navy)
            Spacer(Modifier.width(8.dp))
            // If the bytes are set while the preview is null, the label still reads "Scegli
            // un'altra foto" even though no preview is shown.
            Text(
                if (pickedBytesState.value == null) "Scegli dalla libreria" else "Scegli un'altra foto",
                color = Brand.navy,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text("JPG/PNG/WEBP · max 8 MB", color = Brand.subtle, fontSize = 11.sp)
    }
}

/*
 * Shows a stop icon for the message that is currently speaking and a volume icon for the others.
 * Reading the shared speakingId MutableState makes it recompose when playback changes.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melbefen.mobile.data.AssistantMessage
import com.melbefen.mobile.ui.theme.Brand

/** Icona volume/stop per un messaggio. */
@Composable
fun SpeakIcon(m: AssistantMessage, speakingId: MutableState<String?>) {
    // speakingId holds one id, so only the matching message shows the stop icon.
    if (speakingId.value == m.id) {
        Icon(Icons.Filled.StopCircle, "Ferma", Modifier.size(22.dp), tint = Brand.red)
    } else {
        Icon(Icons.AutoMirrored.Filled.VolumeUp, "Ascolta", Modifier.size(20.dp), tint = Brand.subtle)
    }
}

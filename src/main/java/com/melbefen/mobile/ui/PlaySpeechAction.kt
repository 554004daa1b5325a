/*
 * No-argument click handler that stores everything playSpeech needs. Invoking it forwards the
 * stored scope, speakingId state, view model, context and player, plus the message id and text, to
 * playSpeech.
 */
package com.melbefen.mobile.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.AssistantMessage
import kotlinx.coroutines.CoroutineScope

class PlaySpeechAction(
    private val m: AssistantMessage,
    private val text: String,
    private val scope: CoroutineScope,
    private val speakingId: MutableState<String?>,
    private val vm: AppViewModel,
    private val context: Context,
    private val player: MediaPlayer,
) : () -> Unit {

    override fun invoke() {
        // Only m.id is taken from the message; the text passed comes from the separate text field.
        playSpeech(scope, speakingId, vm, context, player, m.id, text)
    }
}

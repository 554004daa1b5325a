/*
 * Compose disposal result that cancels the voice recorder first, then releases the media player.
 */
package com.melbefen.mobile.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class ChatDisposeEffect(
    private val recorder: VoiceRecorder,
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
) : DisposableEffectResult {

    override fun dispose() {
        recorder.cancel()
        // runCatching swallows any exception thrown by release, so dispose still completes.
        runCatching { player.release() }
    }
}

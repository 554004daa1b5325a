/*
 * Shows an assistant chat built on the view model's message, busy, error, balance and
 * pending-action flows: message bubbles, a confirm or cancel card for a proposed action, and a
 * composer that sends typed text or recorded voice. Voice goes from the recorder to a file, then
 * through `vm.transcribeAudio` into `vm.sendChat(viaVoice = true)`, and the file is deleted
 * afterwards. Reading a message aloud goes through playSpeech, which shares one MediaPlayer and
 * the `speakingId` state, so only one message plays at a time and a second tap on the same message
 * stops it. The recorder and the player live for the whole composition and are handed to
 * ChatDisposeEffect, whose result is the effect's dispose handler.
 */
package com.melbefen.mobile.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.ui.theme.Brand
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Assistente AI: messaggi, invio testo o voce, lettura ad alta voce, azioni proposte. */
@Composable
fun ChatScreen(vm: AppViewModel) {
    // Each collectAsState recomposes the screen whenever its flow emits a new value.
    val messages by vm.chatMessages.collectAsState()
    val busy by vm.chatBusy.collectAsState()
    val error by vm.chatError.collectAsState()
    val balance by vm.chatBalance.collectAsState()
    val pending by vm.pendingAction.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    var recording by remember { mutableStateOf(false) }
    var transcribing by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var, because playSpeech and its
    // completion listener must write it from outside this function.
    val speakingId = remember { mutableStateOf<String?>(null) }
    // The remembered recorder and player keep the same instances across recompositions and are
    // created again only after the screen leaves the composition.
    val recorder = remember { VoiceRecorder(context) }
    val player = remember { MediaPlayer() }
    val listState = rememberLazyListState()

    // Keyed on Unit, this starts once when the screen enters and is cancelled when it leaves, so
    // pollChatLoop lives exactly as long as the screen.
    LaunchedEffect(Unit) { pollChatLoop(vm) }
    DisposableEffect(Unit) { ChatDisposeEffect(recorder, this, player) }
    // Keyed on the count, so it scrolls only when a message is added or removed, not when a
    // message changes; with 5 messages it scrolls to index 4.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex) }

    // Ferma la registrazione, trascrive l'audio e invia il testo come messaggio vocale.
    fun stopAndSend() {
        // `recording` is cleared before stopping, so the stop icon turns back into the mic at
        // once, even if no file comes back.
        recording = false
        // With no file from the recorder, nothing is transcribed and `transcribing` never turns
        // on.
        val file = recorder.stop() ?: return
        // `transcribing` keeps the spinner in place of the mic and send buttons until the finally
        // block runs.
        transcribing = true
        scope.launch {
            try {
                vm.sendChat(vm.transcribeAudio(file), viaVoice = true)
            } catch (e: Exception) {
                // A failure in either the transcription or the send shows the same message in the
                // error line.
                vm.chatError.value = "Trascrizione non riuscita."
            } finally {
                transcribing = false
                // The audio file is deleted whether the send succeeded or failed.
                file.delete()
            }
        }
    }
    // Recording starts only when permission is granted, and `recording` takes whatever
    // `recorder.start()` returns, so a failed start leaves it false; a denial changes nothing.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recording = recorder.start()
    }

    Column(Modifier.fillMaxSize().background(Brand.background)) {
        // The credit line appears only while the balance is non-null.
        balance?.let {
            Text("Crediti: $it", Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Brand.subtle, fontSize = 12.sp)
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (messages.isEmpty()) item {
                Text("Chiedi qualcosa sui dati della tua azienda.", color = Brand.subtle, fontSize = 14.sp)
            }
            // Keying by message id keeps each bubble's identity stable when the list updates.
            items(messages, key = { it.id }) { m ->
                val mine = m.role == "user"
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                    Row(
                        Modifier.widthIn(max = 300.dp)
                            .background(if (mine) Brand.navy else Brand.card, RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // `fill = false` lets short text stay narrow while long text still shares
                        // the bubble's 300 dp maximum with the speaker button.
                        Text(m.content, Modifier.weight(1f, fill = false), color = if (mine) Color.White else Brand.ink, fontSize = 15.sp)
                        // Only messages not sent by the user get the read-aloud button.
                        if (!mine) IconButton(
                            onClick = PlaySpeechAction(m, m.content, scope, speakingId, vm, context, player),
                            modifier = Modifier.size(32.dp),
                        ) { SpeakIcon(m, speakingId) }
                    }
                }
            }
        }
        // The card shows only while a pending action exists, and its two buttons hand the decision
        // to the view model.
        pending?.let { p ->
            AppCard(Modifier.padding(horizontal = 16.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(p.summary ?: "Azione proposta", color = Brand.ink, fontSize = 15.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CTSecondaryButton("Annulla", onClick = { vm.dismissPendingAction() }, modifier = Modifier.weight(1f))
                        CTPrimaryButton("Conferma", onClick = { vm.confirmPendingAction() }, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
        error?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Brand.red, fontSize = 13.sp) }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                CTTextField(
                    label = "",
                    value = input,
                    onValueChange = { input = it },
                    placeholder = if (recording) "Sto registrando…" else "Scrivi un messaggio…",
                    singleLine = false,
                )
            }
            // While a reply or a transcription is in progress, the spinner replaces both buttons,
            // so no second send or recording can start.
            if (busy || transcribing) {
                CircularProgressIndicator(Modifier.padding(12.dp).size(22.dp), color = Brand.navy, strokeWidth = 2.dp)
            } else {
                // With a recording running, a tap stops and sends it; otherwise it starts
                // recording when permission is already granted, or it asks for permission and lets
                // the launcher callback start recording.
                IconButton(onClick = {
                    if (recording) stopAndSend()
                    else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED) recording = recorder.start()
                    else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                }) {
                    if (recording) Icon(Icons.Filled.Stop, "Ferma registrazione", tint = Brand.red)
                    else Icon(Icons.Filled.Mic, "Registra", tint = Brand.navy)
                }
                // The raw input is sent, then the field is cleared; the button is disabled for
                // empty or whitespace-only text.
                IconButton(onClick = { vm.sendChat(input); input = "" }, enabled = input.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Filled.Send, "Invia", tint = Brand.navy)
                }
            }
        }
    }
}

/** Legge ad alta voce un messaggio; un secondo tocco sullo stesso messaggio ferma la lettura. */
internal fun playSpeech(
    scope: CoroutineScope, speakingId: MutableState<String?>, vm: AppViewModel, context: Context,
    player: MediaPlayer, messageId: String, text: String,
) {
    // Checked before any state changes: tapping message A twice sets A and then null, and tapping
    // B while A plays switches to B.
    val wasSpeaking = speakingId.value == messageId
    // Reset runs in every case, so any current playback stops, whether toggling off or moving to
    // another message; errors from reset are ignored.
    runCatching { player.reset() }
    speakingId.value = if (wasSpeaking) null else messageId
    if (wasSpeaking) return
    scope.launch {
        try {
            val bytes = vm.speakText(text)
            // No audio, or empty audio, clears the marker so no message stays shown as speaking.
            if (bytes == null || bytes.isEmpty()) { speakingId.value = null; return@launch }
            // Every call reuses and overwrites the same cache file.
            val file = File(context.cacheDir, "speech.wav").apply { writeBytes(bytes) }
            player.setDataSource(file.absolutePath)
            // The completion listener clears the marker only if it still names this message, so it
            // cannot clear a message that started later.
            player.setOnCompletionListener { if (speakingId.value == messageId) speakingId.value = null }
            player.prepare()
            player.start()
        } catch (e: Exception) {
            // Any failure while fetching, writing, preparing or starting clears the marker.
            speakingId.value = null
        }
    }
}

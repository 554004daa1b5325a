/*
 * Overlapping runs are blocked by the busy flag: a call made while busy is dropped, not queued.
 * ApiException messages are shown as they are, any other exception becomes a fixed text, and busy
 * is cleared in finally.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.data.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Esegue un'azione alla volta; gli errori finiscono in [info]. */
internal fun runAction(scope: CoroutineScope, busy: MutableState<Boolean>, info: MutableState<String?>, block: suspend () -> Unit) {
    if (busy.value) return
    busy.value = true
    scope.launch {
        try { block() } catch (e: ApiException) { info.value = e.message } catch (e: Exception) { info.value = "Errore inatteso." } finally { busy.value = false }
    }
}

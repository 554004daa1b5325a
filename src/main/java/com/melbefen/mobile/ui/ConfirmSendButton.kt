/*
 * Renders the send dialog's confirm button: a click closes the dialog, sets sending, then calls
 * the view model's sendMandate in the given scope and writes either a success text to
 * actionMessage or an error text to actionError.
 */
package com.melbefen.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.MandateDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirm button of the send dialog: sends the mandate and reports the outcome. */
class ConfirmSendButton(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val m: MandateDto,
    private val confirmSend: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val actionMessage: MutableState<String>,
    private val actionError: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Both states change synchronously in the click handler, before the coroutine starts, so
        // the dialog is already closed while the request runs.
        TextButton(onClick = {
            confirmSend.value = false
            sending.value = true
            scope.launch {
                try {
                    val res = vm.sendMandate(m.id)
                    // A null recipient falls back to the word vettore, so to = null shows "Mandato
                    // inviato a vettore."
                    actionMessage.value = "Mandato inviato a ${res.to ?: "vettore"}."
                } catch (e: ApiException) {
                    // API failures show the exception's own message when it has one; any other
                    // exception gets the fixed text below.
                    actionError.value = e.message ?: "Invio non riuscito."
                } catch (e: Exception) {
                    actionError.value = "Invio non riuscito."
                } finally {
                    // Runs after success and after either failure, so sending returns to false
                    // once the call ends.
                    sending.value = false
                }
            }
        }) {
            Text("Invia", fontWeight = FontWeight.Bold)
        }
    }
}

/*
 * Turns pallet movement form states into a JSON body and sends it through the view model, creating
 * when isEdit is false and patching editing's movement otherwise. Both bodies share kind,
 * counterparty, quantity, pallet type and date. They differ only in how a blank note is encoded
 * and in the transfer destination, which only a create carries. onSaved runs only after the
 * request returns without throwing.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.PalletMovementDto
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Sends the form as a new movement or as a patch of `editing`. Errors go to `error` and `saving`
 * is cleared on every path.
 */
internal suspend fun savePalMovement(
    qtyVal: Int?,
    isEdit: Boolean,
    vm: AppViewModel,
    editing: PalletMovementDto?,
    onSaved: (PalCounterparty) -> Unit,
    kind: MutableState<String>,
    ctype: MutableState<String>,
    cid: MutableState<String>,
    palletType: MutableState<String>,
    date: MutableState<LocalDate>,
    note: MutableState<String>,
    isTransfer: Boolean,
    toType: MutableState<String>,
    toId: MutableState<String>,
    cname: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // The try covers both building and sending, so a failure in either lands in error and onSaved
    // is skipped.
    try {
        // A missing quantity is sent as 0.
        val q = qtyVal ?: 0
        // Create sends a new record; edit sends the same core fields as a patch addressed by
        // editing's id.
        if (!isEdit) {
            val b = buildJsonObject {
                put("kind", JsonPrimitive(kind.value))
                put("counterpartyType", JsonPrimitive(ctype.value))
                put("counterpartyId", JsonPrimitive(cid.value))
                put("quantity", JsonPrimitive(q))
                put("palletType", JsonPrimitive(palletType.value))
                put("date", JsonPrimitive(isoDate(date.value)))
                // On create a blank note is left out of the body entirely.
                note.value.trim().ifBlank { null }?.let { put("note", JsonPrimitive(it)) }
                // Destination fields are sent only on create; the edit body never carries them.
                if (isTransfer) {
                    put("toCounterpartyType", JsonPrimitive(toType.value))
                    put("toCounterpartyId", JsonPrimitive(toId.value))
                }
            }
            vm.createPalletMovement(b)
        } else {
            val b = buildJsonObject {
                put("kind", JsonPrimitive(kind.value))
                put("counterpartyType", JsonPrimitive(ctype.value))
                put("counterpartyId", JsonPrimitive(cid.value))
                put("quantity", JsonPrimitive(q))
                put("palletType", JsonPrimitive(palletType.value))
                put("date", JsonPrimitive(isoDate(date.value)))
                // On edit a blank note is sent as an explicit null to clear it
                put("note", note.value.trim().ifBlank { null }?.let { JsonPrimitive(it) } ?: JsonNull)
            }
            // `editing` must be non-null when `isEdit`; otherwise `!!` throws and the generic
            // message is shown.
            vm.patchPalletMovement(editing!!.id, b)
        }
        // Runs only after the request returns and reports the origin counterparty, never the
        // destination.
        onSaved(PalCounterparty(ctype.value, cid.value, cname.value))
    } catch (e: ApiException) {
        // API errors show the exception's own message unchanged.
        error.value = e.message
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops. This catch must come before the
        // generic one, because CancellationException is an Exception and would otherwise be shown
        // as a save error.
        throw e
    } catch (e: Exception) {
        // Any other failure shows a fixed text instead of the exception message.
        error.value = "Errore di salvataggio."
    } finally {
        // Runs on success and on failure, so the save control is always re-enabled.
        saving.value = false
    }
}

package com.melbefen.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.PalletBalanceResponse
import com.melbefen.mobile.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenuto del saldo bancali della controparte selezionata: elenco del residuo per tipo (EPAL / EUR)
 * o riga a zero, poi la riga di piè di pagina con l'estratto conto e, se la controparte ha un telefono,
 * "Sollecita" via WhatsApp.
 */
@Composable
internal fun BancaliBalanceContent(
    balancesByType: List<Pair<String, Int>>,
    totalBalance: Int,
    selected: PalCounterparty,
    selectedPhone: String?,
    toYmd: String?,
    selIdState: MutableState<String?>,
    scope: CoroutineScope,
    vm: AppViewModel,
    context: Context,
    openingState: MutableState<Boolean>,
    infoAlertState: MutableState<Pair<String, String>?>,
    dataState: MutableState<PalletBalanceResponse?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Falls back to an undated title when no end date is given.
        SectionHeader(toYmd?.let { "Saldo al ${formatDate(it)}" } ?: "Saldo bancali")
        if (balancesByType.isEmpty()) {
            // Nessun saldo per tipo: niente in sospeso.
            Text("Saldo a zero: nessun bancale in sospeso.", color = Brand.subtle, fontSize = 15.sp)
        } else {
            // Una riga per tipo col segno del saldo, poi la riga «Totale»; verde se >= 0, rosso se negativo.
            Column {
                // Only positives get an explicit "+"; negatives already print their "-", and zero
                // prints "0" in green.
                balancesByType.forEach { (type, balance) ->
                    DetailRow(type, (if (balance > 0) "+" else "") + balance, if (balance >= 0) Brand.green else Brand.red)
                }
                HorizontalDivider(color = Brand.line)
                DetailRow(
                    "Totale",
                    (if (totalBalance > 0) "+" else "") + totalBalance,
                    if (totalBalance >= 0) Brand.green else Brand.red
                )
            }
        }
        // Shown always, also when the balance is zero, to explain the sign convention.
        Text(
            "Positivo: la controparte deve restituire bancali. Negativo: li dobbiamo noi. EPAL ed EUR non si compensano.",
            color = Brand.subtle,
            fontSize = 11.sp
        )

        // Azioni a piè di pagina: estratto conto e, se c'è un telefono, sollecito via WhatsApp.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            PalFootnoteButton(
                Icons.Filled.Description,
                if (openingState.value) "Apro…" else "Estratto conto",
                Brand.navy
            ) {
                // Ignora i tap mentre l'estratto è già in apertura.
                if (openingState.value) return@PalFootnoteButton
                // Set before launching so a second tap during the request hits the early return
                // above. openingState is handed to the request along with the scope.
                openingState.value = true
                scope.launch {
                    balanceStatementRequest(vm, context, selIdState, infoAlertState, openingState)
                }
            }
            // The non-blank check also smart-casts selectedPhone to String for buildWhatsAppUrl
            // below.
            if (!selectedPhone.isNullOrBlank()) {
                PalFootnoteButton(Icons.AutoMirrored.Filled.Chat, "Sollecita", Brand.green) {
                    // Uses the balance from the loaded response, not totalBalance; with no
                    // response loaded the message gets 0.
                    val balance = dataState.value?.balance ?: 0
                    // A null URL means the number can't be used for WhatsApp and shows its own
                    // alert. A launch failure, such as no app to handle the link, shows a
                    // different one.
                    buildWhatsAppUrl(selectedPhone, whatsAppMessage(selected.name, balance))?.let { url ->
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                            .onFailure { infoAlertState.value = "Non riuscito" to "WhatsApp non disponibile." }
                    } ?: run { infoAlertState.value = "Non riuscito" to "Numero non valido per WhatsApp." }
                }
            }
        }
    }
}

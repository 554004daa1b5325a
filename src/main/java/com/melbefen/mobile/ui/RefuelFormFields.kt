/*
 * Renders the refuel form's inputs, each bound to a caller-owned MutableState so every edit writes
 * straight back to the caller. After liters, km and payment, the isTank flag picks one branch: a
 * tank selector with a note that the amount is optional, or price and amount fields. The full-tank
 * toggle closes the form in both branches.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Campi del form rifornimento: Litri, Km attuali, Pagamento, poi ramo cisterna
 * (selettore) oppure pompa (prezzo/importo con footnote dell'importo
 * calcolato), e infine "Pieno completo".
 */
@Composable
internal inline fun RefuelFormFields(
    liters: MutableState<String>,
    km: MutableState<String>,
    kmPlaceholder: String,
    sourceOptions: List<Pair<String, String>>,
    source: MutableState<String>,
    isTank: Boolean,
    tankOptions: List<Pair<String, String>>,
    tankId: MutableState<String>,
    price: MutableState<String>,
    amount: MutableState<String>,
    amountVal: Double?,
    effectiveAmount: Double?,
    fullTank: MutableState<Boolean>,
) {
    FormTextField("Litri *", liters.value, { liters.value = it }, "es. 250", numeric = true)
    FormTextField("Km attuali", km.value, { km.value = it }, kmPlaceholder, numeric = true)
    SelectField("Pagamento", sourceOptions, source.value) { source.value = it }

    if (isTank) {
        SelectField("Cisterna *", tankOptions, tankId.value) { tankId.value = it }
        FuelFootnote("Da cisterna aziendale l'importo è facoltativo: il costo è interno (già pagato al carico), nessuna uscita in cassa.")
    } else {
        FormTextField("Prezzo al litro (€)", price.value, { price.value = it }, "es. 1,789", numeric = true)
        FormTextField("Importo (€)", amount.value, { amount.value = it }, "auto: litri × €/litro", numeric = true)
        // The footnote shows only when amountVal is null and the caller supplies effectiveAmount;
        // for example, an empty amount with effectiveAmount 447.25 shows the formatted computed
        // total, while any non-null amountVal hides it.
        if (amountVal == null && effectiveAmount != null) {
            FuelFootnote("Importo calcolato: ${formatEuro(effectiveAmount)}")
        }
    }

    FormToggleRow("Pieno completo", fullTank.value) { fullTank.value = it }
}

package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

import java.time.LocalDate

/**
 * I campi litri, data e prezzo al litro del form rifornimento; l'importo
 * totale non si inserisce ma viene solo mostrato, già calcolato.
 */
@Composable
internal fun FillTankAmountFields(
    liters: MutableState<String>,
    price: MutableState<String>,
    date: MutableState<LocalDate>,
    amount: Double?,
) {
    // Liters and price stay raw text; the total comes in as amount, already computed, so nothing
    // is parsed here.
    FormTextField("Litri *", liters.value, { liters.value = it }, "es. 3000", decimal = true)
    // A cleared date falls back to today, so the date state is never null.
    DateField("Data", date.value) { date.value = it ?: LocalDate.now() }
    FormTextField("Prezzo al litro (€)", price.value, { price.value = it }, "es. 1,65", decimal = true)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text("Importo totale", color = Brand.Subtle, fontSize = 15.sp)
        // Senza importo calcolabile si mostra un trattino
        Text(amount?.let { formatEuro(it) } ?: "—", color = Brand.Subtle, fontSize = 15.sp)
    }
    // For example, 3000 liters at 1.65 €/l gives 4950 €.
    FuelFootnote("L'importo è calcolato in automatico (litri × prezzo al litro).")
}

package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Toggle cassa: crea un'uscita in prima nota per l'acquisto. */
@Composable
internal fun FillTankCashToggle(toCash: MutableState<Boolean>) {
    // This only sets the flag; the footnote's amount condition is not checked here.
    FormToggleRow("Registra il costo in cassa", toCash.value) { toCash.value = it }
    FuelFootnote("Crea un'uscita in prima nota per l'acquisto del gasolio (solo se c'è un importo).")
}

package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

@Composable
internal fun WarehouseMovementSheetTypeLambda(
    typeDelegate: MutableState<String>,
    unit: String?,
    qtyDelegate: MutableState<String>,
    dateDelegate: MutableState<LocalDate>
) {
      val type = typeDelegate.value
      // The segment keys "uso" and "carico" are what gets stored in typeDelegate, not the visible
      // labels.
      WhSegmented(listOf(Pair("uso", "Scarico (uso)"), Pair("carico", "Carico")), type) { value: String ->
          typeDelegate.value = value
      }
      // Unit "kg" gives "Quantità (kg) *"; a null or blank unit gives "Quantità *".
      val label = "Quantità${unit?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""} *"
      val qty = qtyDelegate.value
      FormTextField(label, qty, { value: String ->
          qtyDelegate.value = value
      }, "0", numeric = true)
      val date = dateDelegate.value
      // A null date from the field falls back to today rather than clearing the state.
      DateField("Data", date) { value: LocalDate? ->
          dateDelegate.value = value ?: LocalDate.now()
      }
}

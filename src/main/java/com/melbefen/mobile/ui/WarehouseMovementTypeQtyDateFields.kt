package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

@Composable
internal fun WarehouseMovementTypeQtyDateFields(
    typeState: MutableState<String>,
    unit: String?,
    qtyState: MutableState<String>,
    dateState: MutableState<LocalDate>
) {
      // The segment keys "uso" and "carico" are what gets stored in typeState, not the visible
      // labels.
      WhSegmented(listOf(Pair("uso", "Scarico (uso)"), Pair("carico", "Carico")), typeState.value) { value: String ->
          typeState.value = value
      }
      // Unit "kg" gives "Quantità (kg) *"; a null or blank unit gives "Quantità *".
      val label = "Quantità${unit?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""} *"
      FormTextField(label, qtyState.value, { value: String ->
          qtyState.value = value
      }, "0", numeric = true)
      // A null date from the field falls back to today rather than clearing the state.
      DateField("Data", dateState.value) { value: LocalDate? ->
          dateState.value = value ?: LocalDate.now()
      }
}

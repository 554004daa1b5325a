package com.melbefen.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import java.time.LocalDate

internal class WarehouseMovementSheetTypeLambda(
    private val typeDelegate: MutableState<String>,
    private val unit: String?,
    private val qtyDelegate: MutableState<String>,
    private val dateDelegate: MutableState<LocalDate>
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    sourceInformation(composer,
        "C1051@50331L13,1048@50189L155,1054@50489L12,1052@50357L180,1056@50574L32,1056@50550L56:MagazzinoScreen.kt#sp570n")
    // The body runs again unless the caller reports no changed inputs (low two bits equal 2) and
    // the composer allows skipping; otherwise the group is skipped whole.
    if ((changed and 3) != 2 || !composer.skipping) {
      if (isTraceInProgress()) traceEventStart(1292917814, changed, -1,
          "com.melbefen.mobile.ui.WarehouseMovementSheet.<anonymous>.<anonymous> (MagazzinoScreen.kt:1048)")
      val type = typeDelegate.value
      // Callbacks are remembered and rebuilt only when their state changes
      composer.startReplaceGroup(5004770)
      sourceInformation(composer, "CC(remember):MagazzinoScreen.kt#9igjgp")
      val typeChanged = composer.changed(typeDelegate)
      var onTypeChange = composer.rememberedValue()
      if (typeChanged || onTypeChange === Composer.Empty) {
        onTypeChange = { value: String ->
          typeDelegate.value = value
        }
        composer.updateRememberedValue(onTypeChange)
      }
      composer.endReplaceGroup()
      // The segment keys "uso" and "carico" are what gets stored in typeDelegate, not the visible
      // labels.
      WhSegmented(listOf(Pair("uso", "Scarico (uso)"), Pair("carico", "Carico")), type,
          onTypeChange as (String) -> Unit, composer, 6)
      // Unit "kg" gives "Quantità (kg) *"; a null or blank unit gives "Quantità *".
      val label = "Quantità${unit?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""} *"
      val qty = qtyDelegate.value
      composer.startReplaceGroup(5004770)
      sourceInformation(composer, "CC(remember):MagazzinoScreen.kt#9igjgp")
      val qtyChanged = composer.changed(qtyDelegate)
      var onQtyChange = composer.rememberedValue()
      if (qtyChanged || onQtyChange === Composer.Empty) {
        onQtyChange = { value: String ->
          qtyDelegate.value = value
        }
        composer.updateRememberedValue(onQtyChange)
      }
      composer.endReplaceGroup()
      FormTextField(label, qty, onQtyChange as (String) -> Unit, "0", false, true, composer, 199680, 16)
      val date = dateDelegate.value
      composer.startReplaceGroup(5004770)
      sourceInformation(composer, "CC(remember):MagazzinoScreen.kt#9igjgp")
      var onDateChange = composer.rememberedValue()
      // Keyed on nothing, so this callback is built once; a null date from the field falls back to
      // today rather than clearing the state.
      if (onDateChange === Composer.Empty) {
        onDateChange = { value: LocalDate? ->
          dateDelegate.value = value ?: LocalDate.now()
        }
        composer.updateRememberedValue(onDateChange)
      }
      composer.endReplaceGroup()
      DateField("Data", date, onDateChange as (LocalDate?) -> Unit, composer, 390)
      if (isTraceInProgress()) traceEventEnd()
    } else composer.skipToGroupEnd()
  }
}

package com.melbefen.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Internal notes section with a single text field.
 */
internal class CashMovementFormContent6(
    private val notesState: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C241@12319L14,241@12282L72:CashForm.kt#sp570n")
        if ((changed and 3) == 2 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) traceEventStart(-223958470, changed, -1, "com.melbefen.mobile.ui.CashMovementForm.<anonymous>.<anonymous> (CashForm.kt:241)")
        // singleLine = false lets the notes wrap and contain line breaks.
        FormTextField(label = "Note interne", value = notesState.value, onValueChange = run { val notes = notesState
        composer.startReplaceGroup(5004770)
        sourceInformation(composer, "CC(remember):CashForm.kt#9igjgp")
        // The setter is rebuilt only if notesState changes, so the field keeps one stable lambda
        // otherwise.
        val notesChanged = composer.changed(notes)
        var rememberedNotesSetter = composer.rememberedValue()
        if (notesChanged || rememberedNotesSetter === Composer.Companion.Empty) {
            rememberedNotesSetter = { value: String ->
                notes.value = value
                Unit
            }
            composer.updateRememberedValue(rememberedNotesSetter)
        }
        val onNotesChange = rememberedNotesSetter as Function1<String, Unit>
        composer.endReplaceGroup()
        onNotesChange
        }, singleLine = false, composer = composer, changed = 24582, mask = 40)
        if (isTraceInProgress()) traceEventEnd()
    }
}

/*
 * Wraps a multi-line note field in a composable lambda kept across recompositions; each edit
 * writes the typed text directly into the caller's notes state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun rememberRentalFormNotesSection(
    notesState: MutableState<String>
): @Composable () -> Unit =
    remember(notesState) {
        // Reading notesState.value here lets edits recompose the field.
        @Composable {
            FormTextField(
                label = "Note",
                value = notesState.value,
                onValueChange = remember(notesState) {
                    { value: String -> notesState.value = value }
                },
                singleLine = false
            )
        }
    }

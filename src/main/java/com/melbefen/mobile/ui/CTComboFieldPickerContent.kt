/*
 * Renders the body of a combo picker where the user either types a value or taps one of the given
 * code and description options. typed and open are states owned by the caller. The text field
 * writes typed, and on every recomposition the option list is filtered against it. A row tap and
 * both buttons close the picker by setting open to false. Values leave only through onChange, as a
 * tapped option's code or as the trimmed typed text.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

// Card content of the CTComboField picker: free text input, filtered options and confirm/cancel row.
private class CTComboFieldPickerContent(
    private val label: String,
    private val placeholder: String,
    private val options: List<Pair<String, String>>,
    private val onChange: (String) -> Unit,
    private val typed: MutableState<String>,
    private val open: MutableState<Boolean>,
) {
    /**
     * Every change of typed.value recomposes this body and filters the options again from scratch,
     * so no filtered list has to be stored or invalidated.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(Modifier.heightIn(max = 560.dp).padding(20.dp)) {
            Text(label, color = Brand.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Typing only updates typed. Nothing reaches onChange until a row is tapped or
            // "Conferma" is pressed.
            CTTextField(
                label = "Scrivi per cercare o inserire a mano",
                value = typed.value,
                onValueChange = { typed.value = it },
                placeholder = placeholder,
            )
            // With no options the picker is free text only, with no hint and no list.
            if (options.isNotEmpty()) {
                // Options whose description contains the typed text, all of them while nothing is typed
                val filtered = if (typed.value.isBlank()) options
                else options.filter { it.second.contains(typed.value, ignoreCase = true) }
                // The hint follows the filter result. If three options exist and only one
                // description contains "ros" in any case, typing "ros" shows the count (1). With
                // no match, the hint says that "Conferma" will keep the typed text.
                val avviso = if (filtered.isEmpty()) {
                    "Nessuna corrispondenza: usa \"Conferma\" per il testo scritto."
                } else {
                    "Scegli dall'anagrafica (${filtered.size})"
                }
                Text(
                    avviso,
                    color = Brand.subtle,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                )
                // The list scrolls within 300dp, so the button row below stays inside the 560dp
                // card.
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    // Keys come from the codes, so codes must be unique: a duplicate key makes
                    // LazyColumn throw while laying out the list.
                    items(filtered, key = { it.first }) { (codice, descrizione) ->
                        Text(
                            descrizione,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Picking a row reports the code, not the description, while
                                    // "Conferma" reports the typed text, so the caller gets either
                                    // kind of value.
                                    onChange(codice)
                                    // Closing right after onChange means a single tap both reports
                                    // and dismisses. typed keeps whatever was written.
                                    open.value = false
                                }
                                .padding(horizontal = 8.dp, vertical = 10.dp),
                            color = Brand.ink,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
            // Cancel and confirm are right-aligned and always present, even when no options were
            // given.
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), Arrangement.End) {
                // Closes without calling onChange. The typed value is not reset, so it is still
                // there when the picker reopens.
                TextButton(onClick = { open.value = false }) { Text("Annulla") }
                // Typed text is trimmed before it is reported. Blank input confirms as an empty
                // string.
                Button(onClick = {
                    onChange(typed.value.trim())
                    open.value = false
                }) { Text("Conferma") }
            }
        }
    }
}

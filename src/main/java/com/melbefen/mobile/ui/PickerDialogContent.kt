/*
 * Renders the body of a picker: an optional bold title, a search field, an optional create-new
 * entry, and a scrolling list of code/label pairs filtered by the typed query. The query lives in
 * remembered state inside invoke, so typing recomposes the list while the constructor values stay
 * fixed for the instance. Choosing a row reports its code through onSelect and then calls
 * onDismiss. The create entry calls onDismiss before onCreateNew.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

/** Contenuto della Card di PickerDialog. */
private class PickerDialogContent(
    private val title: String?,
    private val forceSearch: Boolean,
    private val options: List<Pair<String, String>>,
    private val onCreateNew: (() -> Unit)?,
    private val onDismiss: () -> Unit,
    private val selected: String?,
    private val onSelect: (String?) -> Unit
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The query starts empty, so the full options list shows until the user types.
        var query by remember { mutableStateOf("") }
        Column(
            modifier = Modifier
                .heightIn(max = 560.dp)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // A null, empty or whitespace-only title draws no header at all.
            if (!title.isNullOrBlank()) {
                Text(
                    title,
                    color = Brand.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                )
            }
            // Barra di ricerca: sempre visibile se attivata esplicitamente, altrimenti
            // solo quando le opzioni sono molte (> 6).
            if (forceSearch || options.size > 6) {
                // Each keystroke writes query, which recomputes filtered below.
                SearchField(query, { query = it }, placeholder = "Cerca…")
            }

            // "Crea nuovo…" sempre in cima, visibile anche a 0 record.
            if (onCreateNew != null) {
                // Remembering the lambda keyed on both callbacks keeps one instance across
                // recompositions until either callback changes.
                val onCreate = remember(onDismiss, onCreateNew) {
                    { onDismiss(); onCreateNew() }
                }
                Text(
                    "+ Crea nuovo…",
                    color = Brand.gold,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickableText(onClick = onCreate)
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                )
            }

            // Opzioni filtrate per etichetta
            val filtered = if (query.isBlank()) options else options.filter {
                // Matching is a case-insensitive substring test on the label only, not the code:
                // the query "ros" keeps the label "Rosso" but drops a row whose code alone
                // contains it.
                it.second.contains(query, ignoreCase = true)
            }
            // The list builder is rebuilt only when the filtered list, the selection or a callback
            // changes; remember compares keys by equality, so a filter result with the same
            // contents reuses the old builder.
            val itemsContent: LazyListScope.() -> Unit = remember(
                filtered,
                selected,
                onSelect,
                onDismiss,
            ) {
                {
                    // Codes serve as item keys, so each code must be unique within options.
                    items(filtered.size, key = { filtered[it].first }) { idx ->
                        val (code, label) = filtered[idx]
                        // The selected row gets an appended check mark and gold text; with
                        // selected null, no row is marked because codes are never null.
                        Text(
                            if (code == selected) "$label ✓" else label,
                            color = if (code == selected) Brand.gold else Brand.ink,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickableText {
                                    // The selection is reported before the dialog is dismissed.
                                    onSelect(code)
                                    onDismiss()
                                }
                                .padding(horizontal = 20.dp, vertical = 12.dp),
                        )
                    }
                }
            }
            LazyColumn(content = itemsContent)
        }
    }

}

/*
 * Draws a horizontally scrolling row of pipeline filter chips bound to a shared nullable stage
 * state, where null means no filter. A "Tutti" chip comes first, then one chip per entry of
 * CLIENT_PIPELINE_STAGES. Each chip's selected look is recomputed from stage on every
 * recomposition, so clicks only need to write stage.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melbefen.mobile.ui.theme.Brand

internal class ClientsScreenStageRow(
    private val stage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Filtro pipeline: "Tutti" + uno per fase (CLIENT_PIPELINE_STAGES).
        // Un secondo tocco sulla fase selezionata toglie il filtro.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This chip is selected whenever stage is null, and tapping it always clears the
            // filter, even if it is already selected.
            PipelineChip(
                label = "Tutti",
                dot = Brand.navy,
                selected = stage.value == null,
                onClick = { stage.value = null },
            )
            // Each entry is destructured positionally into id, label and dot colour, so the entry
            // type must expose three components in that order.
            CLIENT_PIPELINE_STAGES.forEach { (id, label, dot) ->
                PipelineChip(
                    label = label,
                    dot = dot,
                    selected = stage.value == id,
                    onClick = { stage.value = if (stage.value == id) null else id },
                )
            }
        }
    }
}

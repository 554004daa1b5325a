/*
 * Shows the workspaces loaded by the view model, grouped by organization, and lets the user switch
 * the active one. WorkspaceSwitcherScreen collects the workspace list and the active value, asks
 * for a load on entry and builds one WorkspaceSection per organization, each filled with
 * WorkspaceRow entries. A tap stores the chosen value in switchingTo and calls vm.switchWorkspace.
 * When the active value reported by the view model equals that choice, onClose is called. While a
 * switch is pending, taps on rows are ignored and the pending row shows a spinner.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.WorkspaceGroup
import com.melbefen.mobile.data.WorkspaceItem
import com.melbefen.mobile.data.WorkspacesResponse
import com.melbefen.mobile.ui.theme.Brand
import java.util.Locale

/**
 * Cambio azienda (ambienti di lavoro).
 */
@Composable
fun WorkspaceSwitcherScreen(vm: AppViewModel, onClose: () -> Unit) {
    // A null value means the list has not arrived yet and selects the loading state below.
    val wsState by vm.workspaces.collectAsState()
    val active by vm.activeWorkspaceValue.collectAsState()
    // Holds the value of the row whose switch was requested, or null when none is pending.
    var switchingTo by remember { mutableStateOf<String?>(null) }

    // The Unit key runs the load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadWorkspaces() }
    // Cambio effettivato: il workspace attivo coincide con quello scelto, torna alla schermata precedente.
    LaunchedEffect(active, switchingTo) {
        // Requiring switchingTo to be non-null keeps the screen open on first display, when active
        // already matches nothing chosen here; keying on both values re-checks whenever either
        // changes.
        if (switchingTo != null && active == switchingTo) onClose()
    }

    // Copying the delegated state into a local val lets the null check below smart-cast data.
    val data = wsState
    when {
        data == null -> LoadingState("Carico le aziende…")
        data.items.isEmpty() -> EmptyState(
            "Il cambio azienda non è disponibile per questo utente.",
            icon = Icons.Filled.Business,
        )
        else -> {
            fun select(value: String) {
                // Taps on the already active row, and any tap while a switch is pending, do
                // nothing, so this screen issues at most one switchWorkspace call at a time.
                if (switchingTo != null || value == active) return
                switchingTo = value
                vm.switchWorkspace(value)
            }

            // Raggruppa le aziende per organizzazione (header section opzionale).
            val groups = remember(data.items) {
                // Items without an organizationId share the "" key. groupBy keeps first-seen key
                // order and item order, e.g. A(org1), B(null), C(org1) gives [org1: A, C] then
                // ["": B].
                data.items.groupBy { it.organizationId ?: "" }.entries.toList()
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize().background(Brand.background),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                groups.forEachIndexed { index, (orgId, items) ->
                    val orgName = items.firstOrNull()?.organizationName ?: ""
                    // Ungrouped items never get an aggregate row; other sections use the first
                    // group whose organizationId matches.
                    val group = if (orgId.isNotEmpty()) data.groups.firstOrNull { it.organizationId == orgId } else null
                    val isLast = index == groups.lastIndex
                    // Each orgId occurs once after groupBy, so the keys stay unique; the ungrouped
                    // section uses "sec-none".
                    item(key = "sec-${orgId.ifEmpty { "none" }}") {
                        WorkspaceSection(
                            header = orgName.ifBlank { null },
                            footer = if (isLast)
                                "L'app mostra i dati dell'azienda selezionata. " +
                                    "Con \"Tutto\" vedi i dati di tutte le aziende del gruppo insieme."
                            else null,
                        ) {
                            // Rows are gathered as composable lambdas first so their count is
                            // known and dividers can go only between them.
                            val rows = buildList<@Composable () -> Unit> {
                                // The aggregate row comes first and counts as selected when the
                                // active value equals the group's groupValue.
                                if (group != null) add {
                                    WorkspaceRow(
                                        title = group.organizationName?.let { "Tutto $it" } ?: "Tutto il gruppo",
                                        subtitle = "${group.workspaceCount} aziende insieme",
                                        icon = Icons.Filled.Layers,
                                        iconTint = Brand.gold,
                                        selected = active == group.groupValue,
                                        switching = switchingTo == group.groupValue,
                                        onClick = { select(group.groupValue) },
                                    )
                                }
                                items.forEach { ws -> add {
                                    WorkspaceRow(
                                        title = ws.name ?: "Azienda",
                                        subtitle = null,
                                        icon = Icons.Filled.Business,
                                        iconTint = Brand.subtle,
                                        selected = active == ws.id,
                                        switching = switchingTo == ws.id,
                                        onClick = { select(ws.id) },
                                    )
                                } }
                            }
                            // A divider follows every row but the last. Its 52dp start inset
                            // equals 16dp row padding plus 22dp icon plus 14dp spacer, so it lines
                            // up with the row text.
                            rows.forEachIndexed { i, row ->
                                row()
                                if (i < rows.lastIndex) HorizontalDivider(
                                    modifier = Modifier.padding(start = 52.dp),
                                    thickness = 1.dp,
                                    color = Brand.line,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Sezione iOS-style: eyebrow maiuscolo, card raggruppata, footer esplicativo. */
@Composable
private fun WorkspaceSection(
    header: String?,
    footer: String?,
    rows: @Composable () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // Uppercasing with the Italian locale keeps the header's casing independent of the device
        // language.
        if (header != null) {
            Text(
                header.uppercase(Locale.ITALIAN),
                modifier = Modifier.padding(start = 12.dp, bottom = 6.dp),
                color = Brand.subtle,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp,
            )
        }
        // The same shape feeds both clip and border, so the card background and its outline share
        // the rounded corners.
        val shape = RoundedCornerShape(10.dp)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Brand.card)
                .border(1.dp, Brand.line, shape),
        ) { rows() }
        if (footer != null) {
            Text(
                footer,
                modifier = Modifier.padding(start = 12.dp, top = 6.dp),
                color = Brand.subtle,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Draws one tappable row: leading icon, title with optional subtitle, and a trailing spinner or
 * checkmark. Clicks are disabled only on the row whose switch is pending.
 */
@Composable
private fun WorkspaceRow(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    iconTint: Color,
    selected: Boolean,
    switching: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the touch area includes the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !switching, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative and has no content description.
        Icon(icon, null, modifier = Modifier.size(22.dp), tint = iconTint)
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the text take the remaining width and pushes the trailing indicator to
        // the right edge.
        Column(Modifier.weight(1f)) {
            // Rows with a subtitle, which here are the aggregate rows, get a heavier title weight.
            Text(
                title,
                color = Brand.ink,
                fontSize = 15.sp,
                fontWeight = if (subtitle != null) FontWeight.SemiBold else FontWeight.Medium,
            )
            if (subtitle != null) Text(subtitle, color = Brand.subtle, fontSize = 12.sp)
        }
        // The spinner takes precedence over the checkmark when a row is both pending and selected.
        if (switching) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Brand.navy,
                strokeWidth = 2.dp,
            )
        } else if (selected) {
            Icon(Icons.Filled.Check, contentDescription = "Attiva", modifier = Modifier.size(20.dp), tint = Brand.navy)
        }
    }
}

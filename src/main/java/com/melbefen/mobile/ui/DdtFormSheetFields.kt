package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Each field writes straight into the caller's MutableState; this composable keeps no state of its
 * own.
 */
@Composable
private fun DdtFormSheetFields(
    reason: MutableState<String>,
    aspect: MutableState<String>,
    transportBy: MutableState<String>,
    portType: MutableState<String>,
    status: MutableState<String>,
    ddtDate: MutableState<LocalDate>,
) {
    // A cleared date falls back to today, so ddtDate never holds null.
    DateField("Data DDT", ddtDate.value) { ddtDate.value = it ?: LocalDate.now() }
    SelectField("Causale trasporto", DDT_REASON_OPTS, reason.value) { reason.value = it }
    SelectField("Aspetto dei beni", DDT_ASPECT_OPTS, aspect.value) { aspect.value = it }
    SelectField("Trasporto a cura", DDT_TRANSPORT_BY_OPTS, transportBy.value) { transportBy.value = it }
    SelectField("Porto", DDT_PORT_OPTS, portType.value) { portType.value = it }
    SelectField("Stato", DDT_STATUS_OPTS, status.value) { status.value = it }
}

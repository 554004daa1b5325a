/*
 * Renders a tachograph reminder screen that lists active vehicles and drivers, each with its last
 * recorded download date and a coloured status computed against a fixed cadence. Vehicle and
 * driver state flows come from AppViewModel and are collected as Compose state. The list body is
 * shown once either flow is Ready, an error card is shown when both have failed, and a loading
 * card is shown otherwise. When the user has the write permission, tapping Registra on a row
 * stores a TachoRecordTarget in local state. That state opens RecordScaricoSheet, which sends the
 * chosen date through vm.recordTachograph and clears the target when it is dismissed or the save
 * succeeds.
 */
package com.melbefen.mobile.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AirportShuttle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.RvHookup
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Cadence in days added to a driver's last download date to get the next due date. A card
 * downloaded 30 days ago is therefore 2 days overdue.
 */
private const val DRIVER_CADENCE_DAYS = 28L
/**
 * Cadence in days for vehicles. A vehicle downloaded 85 days ago is due in 5 days, which falls in
 * the amber warning window of tachoStatus.
 */
private const val VEHICLE_CADENCE_DAYS = 90L

/**
 * Tachigrafo: vehicles (download cadence 90 days) and driver cards (28 days).
 * Manual reminder: after the download, tap Registra to record its date.
 * Writing requires vehicles:write.
 */
@Composable
fun TachigrafoScreen(vm: AppViewModel) {
    val vStateAll by vm.vehicles.collectAsState()
    val dStateAll by vm.drivers.collectAsState()
    val perms by vm.permissions.collectAsState()
    // Writing needs both a loaded permission set and the vehicles:write grant, so Registra buttons
    // stay hidden while permissions are still null.
    val canWrite = perms != null && vm.can("vehicles:write")
    // The row whose Registra button was tapped. Null means no sheet is shown, and setting it to a
    // target opens RecordScaricoSheet below the list.
    var recordTarget by remember { mutableStateOf<TachoRecordTarget?>(null) }

    LazyColumn(
        Modifier.fillMaxSize().background(Brand.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { FunzioniInArrivoCard() }
        item { ConnectBannerCard() }

        // These readiness flags decide the branch below. The body is built when at least one list
        // is Ready, so the other section can show its empty card while its state is still loading
        // or has failed.
        val vPresent = vStateAll is UiState.Ready
        val dPresent = dStateAll is UiState.Ready

        // Local extension so the list-building code can emit items into the LazyColumn only from
        // the chosen branch of the when below.
        fun LazyListScope.tachoBody() {
            // Vehicles with status sold or inactive are dropped and the rest are sorted by plate.
            // A vehicle with a null status is kept.
            val vehicles = vStateAll.itemsOrEmpty()
                .filter { it.status != "sold" && it.status != "inactive" }
                .sortedBy { it.plate }
            // Inactive drivers are dropped and the rest are sorted by last name.
            val drivers = dStateAll.itemsOrEmpty()
                .filter { it.status != "inactive" }
                .sortedBy { it.lastName }

            item { TachoSectionLabel("MEZZI") }
            // Item keys are prefixed with v_ or d_ so that a vehicle and a driver sharing the same
            // id never collide inside the same LazyColumn.
            if (vehicles.isEmpty()) item { TachoMutedCard("Nessun mezzo.") } else items(
                vehicles,
                key = { "v_" + it.id },
            ) { v ->
                TachoRow(
                    icon = { MezzoCategoryIcon(mezzoCategoryOf(v.vehicleType)) },
                    title = v.plate ?: "—",
                    subtitle = vehicleTachoTypeLabel(v.vehicleType),
                    lastDate = v.ultimoScaricoTachigrafo,
                    cadenceDays = VEHICLE_CADENCE_DAYS,
                    canWrite = canWrite,
                    onRecord = { recordTarget = TachoRecordTarget("vehicle", v.id, "mezzo", v.plate) },
                )
            }

            item { TachoSectionLabel("AUTISTI") }
            if (drivers.isEmpty()) item { TachoMutedCard("Nessun autista.") } else items(
                drivers,
                key = { "d_" + it.id },
            ) { d ->
                TachoRow(
                    icon = { DriverAvatar(d) },
                    title = "${d.firstName} ${d.lastName}",
                    subtitle = null,
                    lastDate = d.lastTachoDownload,
                    cadenceDays = DRIVER_CADENCE_DAYS,
                    canWrite = canWrite,
                    onRecord = {
                        recordTarget = TachoRecordTarget("driver", d.id, "autista", "${d.firstName} ${d.lastName}".trim())
                    },
                )
            }

            item {
                TachoSectionLabel("ALERT IN ARRIVO")
                TachoMutedCard(
                    "Presto qui appariranno gli alert su scadenze vicine e scarichi mancanti.",
                )
            }
        }

        when {
            // Order matters here: a single Ready list wins over the failure check, so partial data
            // is shown instead of an error.
            vPresent || dPresent -> tachoBody()
            // The error card appears only when both loads failed. It shows the vehicle failure
            // message, and Riprova asks the view model to reload everything with the true flag.
            vStateAll is UiState.Failed && (dStateAll is UiState.Failed) -> item {
                InlineErrorCard(
                    (vStateAll as UiState.Failed).message,
                    onRetry = {
                        vm.loadAll(true)
                    },
                )
            }
            else -> item { InlineLoadingCard() }
        }

        item { DisclaimerNote() }
    }

    // The sheet is placed outside the LazyColumn, so it is not part of the scrolling list and
    // stays up until onDismiss clears the target.
    recordTarget?.let { target ->
        RecordScaricoSheet(vm = vm, target = target, onDismiss = { recordTarget = null })
    }
}

@Composable
private fun FunzioniInArrivoCard() {
    AppCard {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "Tachigrafo digitale",
                color = Brand.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Nuove funzionalit\u00e0 in arrivo",
                color = Brand.subtle, fontSize = 15.sp, fontWeight = FontWeight.Medium,
            )
            Text(
                "Qui potrai scaricare e archiviare automaticamente i dati del tachigrafo digitale (file DDD) dal tuo GPS aziendale. Per ora i controlli sono manuali: registra la data dell\u2019ultimo scarico col bottone \u201cRegistra\u201d.",
                color = Brand.subtle, fontSize = 15.sp,
            )
        }
    }
}

@Composable
private fun ConnectBannerCard() {
    val context = LocalContext.current
    AppCard {
        Row(verticalAlignment = Alignment.Top) {
            Icon(
                Icons.Filled.Info, null, modifier = Modifier.size(22.dp), tint = Brand.amber,
            )
            Spacer(Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Collega il dispositivo GPS / tachigrafo",
                    color = Brand.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Per scaricare e archiviare automaticamente i dati del tachigrafo è necessario collegare il dispositivo GPS del mezzo. Contatta il team di assistenza per l'attivazione:",
                    color = Brand.subtle, fontSize = 15.sp,
                )
                // This pill-shaped clickable Row acts as a button that opens the mail composer.
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Brand.navy)
                        .clickable { openSupportMail(context) }
                        .padding(horizontal = 18.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Email, null, modifier = Modifier.size(16.dp), tint = Color.White,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Contatta l'assistenza",
                        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                Text("assistenza@fleet-support.example", color = Brand.navy, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Builds a mailto URI whose subject is URL-encoded, then starts an ACTION_SENDTO activity.
 * NEW_TASK is added because the context passed in may not be an Activity.
 */
private fun openSupportMail(context: android.content.Context) {
    val uri = Uri.parse(
        "mailto:assistenza@fleet-support.example" +
            "?subject=" + Uri.encode("Attivazione tachigrafo GPS"),
    )
    // runCatching swallows the failure thrown when no app can handle the mailto intent, so the tap
    // simply does nothing instead of crashing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_SENDTO, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

@Composable
private fun DisclaimerNote() {
    Text(
        "Questo è un promemoria, non un sistema di compliance automatico. Lo scarico fisico va fatto col lettore USB tachigrafico o in officina autorizzata; conserva i file .DDD (carta autista) e .C1B (testa veicolo) per almeno 24 mesi.",
        color = Brand.subtle, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
    )
}

// ── helpers & sub-composables ───────────────────────────────────────────────

/** Icona del mezzo: rimorchi, furgoni e auto, il resto come motrice. */
private fun mezzoCategoryOf(vehicleType: String?): ImageVector = when (vehicleType) {
    "semitrailer", "trailer" -> Icons.Filled.RvHookup
    "van", "car" -> Icons.Filled.AirportShuttle
    else -> Icons.Filled.LocalShipping
}

@Composable
private fun MezzoCategoryIcon(category: ImageVector) {
    Icon(category, null, modifier = Modifier.size(24.dp), tint = Brand.navy)
}

/** Cerchio con le iniziali dell'autista. */
@Composable
private fun DriverAvatar(d: DriverDto) {
    // A 36 dp circle with a faint navy fill holds the initials.
    Box(Modifier.size(36.dp).clip(CircleShape).background(Brand.navy.copy(alpha = 0.08f)), contentAlignment = Alignment.Center) {
        // take(1) returns an empty string for an empty name, so a missing part shows one letter or
        // nothing instead of throwing.
        Text("${d.firstName.take(1)}${d.lastName.take(1)}".uppercase(), color = Brand.navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Turns a stored date string into a label, a colour and a signed day count, where the count is the
 * number of days from today until the next due date.
 */
private fun tachoStatus(lastDate: String?, cadenceDays: Long): TachoStatus {
    // A null or blank date means no download was ever recorded. Int.MIN_VALUE is used as the count
    // so it sits below any real day count.
    if (lastDate.isNullOrBlank())
        return TachoStatus("Mai scaricato", Brand.red, Int.MIN_VALUE)

    // Only the first ten characters are parsed as an ISO date, so a date-time string still works.
    // Text that cannot be parsed is treated the same as never downloaded.
    val last = runCatching { LocalDate.parse(lastDate.take(10)) }.getOrNull()
        ?: return TachoStatus("Mai scaricato", Brand.red, Int.MIN_VALUE)

    val nextDue = last.plusDays(cadenceDays)
    // The count is positive when the due date is ahead and negative when it has passed. It uses
    // the device's current date each time the row recomposes.
    val days = ChronoUnit.DAYS.between(LocalDate.now(), nextDue).toInt()
    // Worked examples: with days = -2 the label is red "Scaduto da 2 gg"; with days = 0 through 7
    // it is amber, for example "Scade in 5 gg"; with days = 8 or more it is green.
    return when {
        days < 0 -> TachoStatus("Scaduto da ${-days} gg", Brand.red, days)
        days <= 7 -> TachoStatus("Scade in $days gg", Brand.amber, days)
        else -> TachoStatus("OK · prossimo tra $days gg", Brand.green, days)
    }
}

/**
 * Known type codes map to Italian labels. An unknown non-null code is shown with its first letter
 * capitalised, and null becomes Mezzo.
 */
private fun vehicleTachoTypeLabel(type: String?): String = when (type) {
    "semitrailer" -> "Semirimorchio"
    "trailer" -> "Rimorchio"
    "truck" -> "Motrice"
    "tractor" -> "Trattore"
    "van" -> "Furgone"
    "car" -> "Auto"
    else -> type?.replaceFirstChar { it.uppercase() } ?: "Mezzo"
}

@Composable
private fun TachoSectionLabel(text: String) {
    Text(
        text.uppercase(Locale.ITALIAN),
        color = Brand.subtle, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp,
        modifier = Modifier.padding(top = 4.dp),
    )
}

@Composable
private fun TachoMutedCard(text: String) {
    AppCard {
        Text(
            text, color = Brand.subtle, fontSize = 14.sp,
        )
    }
}

@Composable
private fun InlineLoadingCard() {
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("Caricamento\u2026", color = Brand.subtle, fontSize = 12.sp)
        }
    }
}

@Composable
private fun InlineErrorCard(message: String, onRetry: () -> Unit) {
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.WifiOff, null, modifier = Modifier.size(20.dp), tint = Brand.amber,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                message, color = Brand.ink, fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onRetry) { Text("Riprova") }
        }
    }
}

@Composable
private fun TachoRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String?,
    lastDate: String?,
    cadenceDays: Long,
    canWrite: Boolean,
    onRecord: () -> Unit,
) {
    // The status is computed again on every recomposition of the row, so it moves with the current
    // date without any extra state.
    val status = tachoStatus(lastDate, cadenceDays)
    AppCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    title,
                    color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                // Driver rows pass a null subtitle, so for them this line is skipped entirely and
                // no empty gap is left.
                if (subtitle != null) Text(
                    subtitle,
                    color = Brand.subtle, fontSize = 12.sp, maxLines = 1,
                )
                // For a blank or null date, takeUnless discards the formatted result and mai is
                // shown instead. This check does not depend on what formatDate returns for such
                // input.
                Text(
                    "Ultimo scarico: ${formatDate(lastDate).takeUnless { lastDate.isNullOrBlank() } ?: "mai"}",
                    color = Brand.subtle, fontSize = 12.sp,
                )
                Spacer(Modifier.height(4.dp))
                StatusPill(status.label, status.color)
            }
            // Without write permission the Registra control is left out completely, not just
            // disabled.
            if (canWrite) {
                Spacer(Modifier.width(8.dp))
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Brand.navy.copy(alpha = 0.08f))
                        .clickable(onClick = onRecord)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Registra", color = Brand.navy, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

// ── Registra sheet ─────────────────────────────────────────────────────────

@Composable
private fun RecordScaricoSheet(vm: AppViewModel, target: TachoRecordTarget, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The date starts at today and is nullable because the date field may clear it. A null date
    // disables saving through canSave.
    var date by remember { mutableStateOf<LocalDate?>(LocalDate.now()) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The submit routine guards against a missing date and against double taps while a save is in
    // flight. On success it shows a toast and closes the sheet. On failure it shows the error and
    // re-enables saving.
    fun submit() {
        val d = date ?: return
        // This check stops a second tap from launching a duplicate request before the first one
        // finishes.
        if (saving) return
        saving = true
        // Any earlier error is cleared so the scaffold does not keep showing a stale message
        // during a retry.
        error = null
        scope.launch {
            runCatching {
                // Any kind other than vehicle is sent as driver. The date is sent in ISO form
                // through LocalDate.toString.
                when (target.kind) {
                    "vehicle" -> vm.recordTachograph("vehicle", target.id, d.toString())
                    else -> vm.recordTachograph("driver", target.id, d.toString())
                }
            }.onSuccess {
                Toast.makeText(
                    context, "Scarico registrato: ${target.name}", Toast.LENGTH_SHORT,
                ).show()
                // saving is not reset here because dismissing clears recordTarget and removes the
                // sheet from composition.
                onDismiss()
            }.onFailure { e ->
                error = e.message ?: "Errore imprevisto"
                saving = false
            }
        }
    }

    CreateScaffold(
        title = "Registra scarico",
        saving = saving,
        canSave = date != null,
        error = error,
        onDismiss = onDismiss,
        onSave = { submit() },
        saveLabel = "Registra scarico",
        savingLabel = "Registrazione…",
    ) {
        FormSection("Scarico tachigrafo") {
            CTDateField(
                value = date,
                onChange = { date = it },
                label = "Data ultimo scarico",
            )
        }
    }
}

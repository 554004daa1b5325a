/*
 * Builds the fuel-excise screens: a list of trimesters, the detail of one trimester's period and a
 * single declaration, plus the formatters and permission check they share. AcciseScreen merges the
 * last four calendar quarters with the trimesters found in the imports and fetches a period for
 * each one. Tapping a row hands the trimester to the caller, which opens AccisePeriodScreen; that
 * screen either opens the existing declaration or generates one, and AcciseDeclarationScreen loads
 * it. State lives in remembered MutableStates passed to helpers: patchDeclaration sets working and
 * actionError and increments reload, and that change makes the declaration screen fetch again.
 */
package com.melbefen.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.AcciseDeclarationDto
import com.melbefen.mobile.data.AccisePeriodResponse
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.FuelCardProviderDto
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Aggregato degli import carte carburante di un trimestre ("2026-Q4"). */
internal class TrimAgg(val trimester: String, val numImports: Int, val liters: Double?, val amount: Double?)

/**
 * Splits on "-Q": "2026-Q4" gives a Trim with quarter 4 and year 2026; "2026", "2026-Q" or a
 * non-numeric part gives null, and callers then fall back to the raw string or to null.
 */
private fun trimOf(trimester: String): Trim? =
    trimester.split("-Q").takeIf { it.size == 2 }?.let { (y, q) -> q.toIntOrNull()?.let { qq -> y.toIntOrNull()?.let { Trim(qq, it) } } }

/** "2026-Q4" → "4° trimestre 2026". */
fun acciseFormatTrimester(trimester: String): String = trimOf(trimester)?.let { "${it.quarter}° trimestre ${it.year}" } ?: trimester

/** La dichiarazione va presentata entro la fine del mese successivo al trimestre. */
fun accDeadlineString(trimester: String): String? = trimOf(trimester)?.let {
    // Takes the first day of the quarter, adds four months and subtracts one day: for Q4 2026 that
    // is 1 Oct 2026, then 1 Feb 2027, then 31/01/2027, the last day of the month after the quarter
    // ends.
    LocalDate.of(it.year, it.quarter * 3 - 2, 1).plusMonths(4).minusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
}

/**
 * Unknown statuses are shown verbatim and a null status as a dash, so a new server status still
 * displays.
 */
fun accDeclStatusLabel(status: String?): String = when (status) {
    "draft" -> "Bozza"
    "ready_to_send" -> "Pronta per l'invio"
    "sent" -> "Inviata"
    "accepted" -> "Accettata"
    "rejected" -> "Rifiutata"
    else -> status ?: "—"
}

/**
 * Draft and any unknown status share the subtle color.
 */
fun accDeclStatusColor(status: String?): Color = when (status) {
    "ready_to_send" -> Brand.amber
    "sent" -> Brand.blue
    "accepted" -> Brand.green
    "rejected" -> Brand.red
    else -> Brand.subtle
}

/**
 * Uses Italian grouping and no decimals: 12345.6 becomes "12.346 L"; null shows a dash.
 */
fun accLiters0(liters: Double?): String = liters?.let { String.format(Locale.ITALIAN, "%,.0f L", it) } ?: "—"

/**
 * Only an ApiException's message reaches the user; any other exception, or an ApiException with no
 * message, gets the generic text.
 */
fun friendlyMessage(e: Throwable): String = (e as? ApiException)?.message ?: "Errore imprevisto, riprova."
fun toast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

/** Nome file senza caratteri non ammessi. */
fun String.cleanName(): String = replace(Regex("[^A-Za-z0-9._-]"), "_")

@Composable
fun AccStat(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = Brand.subtle, fontSize = 11.sp)
        Text(value, color = Brand.ink, fontSize = 15.sp)
    }
}

@Composable
fun AccActionButton(label: String, filled: Boolean, enabled: Boolean = true, loading: Boolean, onClick: () -> Unit) {
    // The secondary button takes no loading flag, so it is simply disabled while loading; the
    // primary one receives enabled and loading separately.
    if (filled) CTPrimaryButton(label, onClick, enabled = enabled, loading = loading)
    else CTSecondaryButton(label, onClick, Modifier.fillMaxWidth(), enabled = enabled && !loading)
}

/** Cambia lo stato della dichiarazione (più i campi di [extra]) e ricarica. */
fun patchDeclaration(
    scope: CoroutineScope, working: MutableState<Boolean>, actionError: MutableState<String>, vm: AppViewModel,
    declarationId: String, reload: MutableIntState, status: String, extra: Map<String, String> = emptyMap(),
) {
    // The flags are set before launching, so the UI shows progress and drops the previous error at
    // once.
    working.value = true
    actionError.value = ""
    scope.launch {
        try {
            // The body is the status followed by the extra fields; because the extras are added
            // after it, an extra keyed "status" would replace it.
            vm.patchAcciseDeclaration(declarationId, buildJsonObject {
                put("status", status)
                extra.forEach { (k, v) -> put(k, v) }
            })
            // Bumped only on success; AcciseDeclarationScreen keys its load on this counter, so
            // the declaration is fetched again with the new status.
            reload.intValue++
        } catch (e: Exception) {
            actionError.value = friendlyMessage(e)
        } finally {
            // Cleared in finally, so a failed patch never leaves the buttons stuck in progress.
            working.value = false
        }
    }
}

/**
 * Either permission is enough to generate declarations or act on them.
 */
private fun canWriteAccise(vm: AppViewModel) = vm.can("accise:write") || vm.can("trips:write")

/**
 * Shared page frame: a full-size, scrollable column with 16dp padding and 12dp gaps.
 */
@Composable
private fun AccPage(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().background(Brand.background).verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp), content = content,
)

/** Trimestri: l'anno in corso a ritroso più quelli con import, ciascuno col suo periodo. */
@Composable
fun AcciseScreen(vm: AppViewModel, onOpen: (String) -> Unit, showProvidersSheet: Boolean, onShowProvidersSheetChange: (Boolean) -> Unit) {
    val providers by vm.acciseProviders.collectAsState()
    val imports by vm.acciseImports.collectAsState()
    val periods = remember { mutableStateMapOf<String, AccisePeriodResponse>() }
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadAccise(true) }
    val now = LocalDate.now()
    // Builds the current quarter and the three before it: on 15 Nov 2026, subtracting 0, 3, 6 and
    // 9 months gives Nov, Aug, May and Feb, hence 2026-Q4 down to 2026-Q1; month 11 maps to
    // (11-1)/3+1 = 4. Import trimesters are then added, duplicates dropped, and the strings sorted
    // newest first, which works because the four-digit year leads the string.
    val rows = ((0L..3L).map { now.minusMonths(3 * it) }.map { Trim((it.monthValue - 1) / 3 + 1, it.year) }
        .map { "${it.year}-Q${it.quarter}" } + imports.mapNotNull { it.imp.trimester })
        .distinct().sortedDescending().map { t ->
            val own = imports.filter { it.imp.trimester == t }
            // Null liters or amounts count as zero, so a trimester with no imports gets 0 imports
            // and 0.0 totals rather than null.
            TrimAgg(t, own.size, own.sumOf { it.imp.totalLiters ?: 0.0 }, own.sumOf { it.imp.totalAmountEur ?: 0.0 })
        }
    // Keyed on the row count, so periods are fetched again only when a trimester appears or
    // disappears. Each fetch is wrapped on its own, so a failing trimester leaves just its row
    // without period data; the key is split into year "2026" and "Q4".
    LaunchedEffect(rows.size) {
        rows.forEach { r -> runCatching { periods[r.trimester] = vm.accisePeriod(r.trimester.substringBefore('-'), r.trimester.substringAfter('-')) } }
    }
    LazyColumn(Modifier.fillMaxSize().background(Brand.background), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        (providers as? UiState.Failed)?.let { f -> item { AnagInlineRetry(f.message) { vm.loadAccise(true) } } }
        // Trimester strings are unique after distinct, so they work as stable list keys.
        items(rows, key = { it.trimester }) { row ->
            AppCard(onClick = { onOpen(row.trimester) }) { AcciseRowContent(periods[row.trimester], row) }
        }
    }
    // Drawn after the list so the sheet overlays it; dismissing reports false to the caller, which
    // owns the flag.
    if (showProvidersSheet) AccSetupSheet(vm, providers.itemsOrEmpty()) { onShowProvidersSheetChange(false) }
}

@Composable
private fun AccSetupSheet(vm: AppViewModel, providers: List<FuelCardProviderDto>, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The provider name starts prefilled, so the save button is enabled before the user types
    // anything.
    val providerName = remember { mutableStateOf("DKV") }
    val account = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Saving requires only a non-blank provider name. onSave marks saving and clears the error
    // before launching, and hands the states to saveAccSetup.
    CreateScaffold(
        title = "Fornitori carte carburante", saving = saving.value, canSave = providerName.value.isNotBlank(), error = error.value,
        onDismiss = onDismiss, saveLabel = "Aggiungi fornitore",
        onSave = {
            saving.value = true
            error.value = null
            scope.launch { saveAccSetup(vm, providerName, account, email, notes, error, saving) }
        },
    ) {
        // Existing providers are listed above the form for the new one.
        AccSetupProviderList(providers)
        SectionHeader("Nuovo fornitore")
        FormTextField("Fornitore", providerName.value, { providerName.value = it })
        FormTextField("Numero conto", account.value, { account.value = it })
        FormTextField("Email contatto", email.value, { email.value = it })
        FormTextField("Note", notes.value, { notes.value = it }, singleLine = false)
    }
}

/** Dettaglio trimestre: litri e rimborso per mezzo, genera o apre la dichiarazione. */
@Composable
fun AccisePeriodScreen(vm: AppViewModel, trimester: String, onOpenDeclaration: (String, String?) -> Unit) {
    val scope = rememberCoroutineScope()
    var period by remember { mutableStateOf<AccisePeriodResponse?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }
    // Keyed on trimester; "2026-Q4" is passed as "2026" and "Q4". A failure only sets the error
    // and leaves period null.
    LaunchedEffect(trimester) {
        try { period = vm.accisePeriod(trimester.substringBefore('-'), trimester.substringAfter('-')) } catch (e: Exception) { error.value = friendlyMessage(e) }
    }
    AccPage {
        val p = period
        if (p != null) {
            AppCard {
                Column {
                    DetailRow("Periodo", "${formatDate(p.periodStart)} – ${formatDate(p.periodEnd)}")
                    DetailRow("Scadenza", formatDate(p.deadline))
                    DetailRow("Rifornimenti", "${p.numMovements ?: 0}")
                    DetailRow("Litri totali", accLiters0(p.totalLiters))
                    DetailRow("Rimborso", formatEuro(p.totalRebateAmount), Brand.green)
                }
            }
            if (p.vehicles.isNotEmpty()) SectionHeader("Mezzi")
            p.vehicles.forEach { v ->
                AppCard {
                    Column {
                        DetailRow(v.plate ?: "—", accLiters0(v.liters))
                        DetailRow("Rimborso", formatEuro(v.rebateAmountEur))
                        v.ineligibilityReason?.let { Text(it, color = Brand.subtle, fontSize = 12.sp) }
                    }
                }
            }
            // An existing declaration can always be opened; generating a new one needs write
            // permission, and without it no action is offered.
            val existing = p.existingDeclaration
            if (existing != null) {
                AccActionButton("Apri dichiarazione", filled = true, loading = false) { onOpenDeclaration(existing.id, existing.declarationNumber) }
            } else if (canWriteAccise(vm)) {
                AccActionButton("Genera dichiarazione", filled = true, loading = working.value) {
                    working.value = true
                    scope.launch {
                        try {
                            // If the reply carries no declaration, nothing is opened and no error
                            // is shown.
                            vm.generateAcciseDeclaration(buildJsonObject { put("trimester", trimester) }).declaration
                                ?.let { onOpenDeclaration(it.id, it.declarationNumber) }
                        } catch (e: Exception) {
                            error.value = friendlyMessage(e)
                        } finally {
                            working.value = false
                        }
                    }
                }
            }
        } else if (error.value == null) LoadingState()
        // The error is shown below whatever content is present, and while it is set the loading
        // indicator is suppressed.
        error.value?.let { Text(it, color = Brand.red, fontSize = 13.sp) }
    }
}

/** Dichiarazione: dati, stato pratica con i suoi passaggi, PDF. */
@Composable
fun AcciseDeclarationScreen(vm: AppViewModel, dichiId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Counter that patchDeclaration increments; a change restarts the load below.
    val reload = remember { mutableIntStateOf(0) }
    var decl by remember { mutableStateOf<AcciseDeclarationDto?>(null) }
    val admRef = remember { mutableStateOf("") }
    val rejectReason = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val actionError = remember { mutableStateOf("") }
    // Keyed on both the id and the reload counter, so a successful status change fetches the
    // declaration again. On failure the previously loaded declaration stays on screen and the
    // message goes to actionError, the same slot the actions use.
    LaunchedEffect(dichiId, reload.intValue) {
        try { decl = vm.acciseDeclaration(dichiId) } catch (e: Exception) { actionError.value = friendlyMessage(e) }
    }
    AccPage {
        val d = decl
        if (d != null) {
            AppCard {
                Column {
                    DetailRow("Numero", d.declarationNumber ?: "—")
                    DetailRow("Trimestre", d.trimester?.let(::acciseFormatTrimester) ?: "—")
                    DetailRow("Stato", accDeclStatusLabel(d.status), accDeclStatusColor(d.status))
                    DetailRow("Dichiarante", d.declarerLegalName ?: "—")
                    DetailRow("P.IVA", d.declarerVatNumber ?: "—")
                    DetailRow("Litri", accLiters0(d.totalLiters))
                    DetailRow("Rimborso", formatEuro(d.totalRebateAmountEur), Brand.green)
                    d.admReferenceNumber?.let { DetailRow("Protocollo ADM", it) }
                }
            }
            AcciseDeclarationContent(canWriteAccise(vm), d, scope, vm, dichiId, reload, admRef, rejectReason, working, actionError)
            AccActionButton("Apri PDF", filled = false, loading = false) {
                scope.launch {
                    try {
                        // The file name uses the declaration number, or the id when there is none,
                        // passed through cleanName: "2026/01" becomes "dichiarazione-2026_01.pdf".
                        openPdfBytes(context, vm.downloadAcciseDeclarationPdf(dichiId), "dichiarazione-${(d.declarationNumber ?: dichiId).cleanName()}.pdf")
                    } catch (e: Exception) {
                        actionError.value = friendlyMessage(e)
                    }
                }
            }
        } else if (actionError.value.isEmpty()) LoadingState()
        // actionError uses the empty string for no error, unlike the nullable error of the period
        // screen.
        if (actionError.value.isNotEmpty()) Text(actionError.value, color = Brand.red, fontSize = 13.sp)
    }
}

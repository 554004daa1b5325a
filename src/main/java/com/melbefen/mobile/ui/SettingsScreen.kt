/*
 * Settings UI: a menu screen linking to three pages for profile, company and assistant. Each page
 * keeps its inputs, and each save button has its own saving flag, status text and error flag.
 * Pressing a button sets the saving flag and launches a suspend helper with those states, and the
 * status line below shows green or red text, or nothing while empty. The company page re-seeds
 * fields from the view model's flows whenever those values change. The assistant page loads its
 * own settings and retries by bumping a counter.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.AuthState
import com.melbefen.mobile.data.AssistantSettingsResponse
import com.melbefen.mobile.ui.theme.Brand
import kotlinx.coroutines.launch

/** Impostazioni: profilo, azienda, assistente. */
@Composable
fun SettingsScreen(vm: AppViewModel, onOpenProfile: () -> Unit, onOpenCompany: () -> Unit, onOpenAssistant: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Brand.background).verticalScroll(rememberScrollState())) {
        // Rows are passed as composable lambdas, one per menu entry.
        MenuSection("Impostazioni", "Le impostazioni dell'azienda valgono per tutti gli utenti.", listOf(
            { SettingsRow("Profilo", onOpenProfile) },
            { SettingsRow("Azienda", onOpenCompany) },
            { SettingsRow("Assistente AI", onOpenAssistant) },
        ))
    }
}

@Composable
internal fun SettingsRow(title: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row is the touch target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = Brand.ink, fontSize = 15.sp)
        // Decorative chevron with no content description.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Brand.subtle)
    }
}

@Composable
private fun SettingsPage(content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so it pads the scrolled content rather than the
    // viewport.
    Column(
        Modifier.fillMaxSize().background(Brand.background).verticalScroll(rememberScrollState()).padding(16.dp),
        content = content,
    )
}

@Composable
private fun SettingsStatus(text: String, isError: Boolean) {
    // An empty text draws nothing, so status "" hides the line. Non-empty text is red on error and
    // green otherwise.
    if (text.isNotEmpty()) Text(text, Modifier.padding(vertical = 6.dp), color = if (isError) Brand.red else Brand.green, fontSize = 13.sp)
}

@Composable
fun SettingsProfileScreen(vm: AppViewModel) {
    val auth by vm.auth.collectAsState()
    // Null unless logged in. In that case the name starts empty, the email row is hidden, and
    // saving stays disabled until a name is typed.
    val user = auth as? AuthState.LoggedIn
    val scope = rememberCoroutineScope()
    // Seeded once; later changes to the user's name do not overwrite the field.
    val name = remember { mutableStateOf(user?.userName.orEmpty()) }
    val isError = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    SettingsPage {
        CTTextField("Nome", name.value, { name.value = it })
        user?.userEmail?.let { DetailRow("Email", it) }
        // saving is raised before launching, so the button shows loading at once. The button is
        // disabled while the name is blank.
        CTPrimaryButton("Salva nome", onClick = {
            saving.value = true
            scope.launch { saveProfileName(vm, name, isError, status, saving) }
        }, enabled = name.value.isNotBlank(), loading = saving.value)
        SettingsStatus(status.value, isError.value)
    }
}

@Composable
fun SettingsCompanyScreen(vm: AppViewModel) {
    val prefs by vm.displayPrefs.collectAsState()
    val activeName by vm.activeWorkspaceName.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on the stored value: when activeName changes, the field is rebuilt from it and unsaved
    // edits are dropped. The activity, fuel and message fields use the same keying.
    val wsName = remember(activeName) { mutableStateOf(activeName.orEmpty()) }
    val nameStatus = remember { mutableStateOf("") }
    val nameErr = remember { mutableStateOf(false) }
    val savingName = remember { mutableStateOf(false) }
    val activity = remember(prefs.activityType) { mutableStateOf(prefs.activityType.orEmpty()) }
    val activityStatus = remember { mutableStateOf("") }
    val activityErr = remember { mutableStateOf(false) }
    val savingActivity = remember { mutableStateOf(false) }
    // The price is shown in Double.toString form, so 1.75 appears as "1.75" even though the
    // placeholder uses a comma.
    val fuel = remember(prefs.fuelPriceEurPerLiter) { mutableStateOf(prefs.fuelPriceEurPerLiter?.toString().orEmpty()) }
    val fuelStatus = remember { mutableStateOf("") }
    val fuelErr = remember { mutableStateOf(false) }
    val savingFuel = remember { mutableStateOf(false) }
    // A null template means the default message: the checkbox starts ticked and the text starts
    // empty.
    val waDefault = remember(prefs.whatsappTemplate) { mutableStateOf(prefs.whatsappTemplate == null) }
    val waText = remember(prefs.whatsappTemplate) { mutableStateOf(prefs.whatsappTemplate.orEmpty()) }
    val waStatus = remember { mutableStateOf("") }
    val waErr = remember { mutableStateOf(false) }
    val savingWa = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.loadWorkspaces() }
    SettingsPage {
        SectionHeader("Azienda")
        CTTextField("Nome azienda", wsName.value, { wsName.value = it })
        CTPrimaryButton("Salva nome", onClick = {
            savingName.value = true
            scope.launch { updateWorkspaceName(vm, wsName, nameStatus, nameErr, savingName) }
        }, enabled = wsName.value.isNotBlank(), loading = savingName.value)
        SettingsStatus(nameStatus.value, nameErr.value)

        CTTextField("Tipo di attività", activity.value, { activity.value = it })
        // There is no enabled condition, so a blank activity can be saved; the value is trimmed
        // before sending.
        CTPrimaryButton("Salva tipo di attività", onClick = {
            savingActivity.value = true
            scope.launch { updateActivityType(vm, activity.value.trim(), activityStatus, activityErr, savingActivity) }
        }, loading = savingActivity.value)
        SettingsStatus(activityStatus.value, activityErr.value)

        CTTextField("Prezzo gasolio (€/l)", fuel.value, { fuel.value = it }, placeholder = "es. 1,75", keyboardType = KeyboardType.Decimal)
        // Input is validated before any request. "1,75" is saved as 1.75, and an empty field is
        // saved as null. "abc" shows an error and sends nothing, leaving savingFuel off.
        CTPrimaryButton("Salva prezzo", onClick = {
            val raw = fuel.value.trim().replace(',', '.')
            val parsed = raw.toDoubleOrNull()
            if (raw.isNotEmpty() && parsed == null) {
                fuelErr.value = true; fuelStatus.value = "Prezzo non valido."
            } else {
                savingFuel.value = true
                scope.launch { saveFuelPrice(vm, parsed, fuelErr, fuelStatus, savingFuel) }
            }
        }, loading = savingFuel.value)
        SettingsStatus(fuelStatus.value, fuelErr.value)

        SectionHeader("Messaggio WhatsApp all'autista")
        CTCheckboxRow("Usa il messaggio predefinito", waDefault.value) { waDefault.value = it }
        // The text field is hidden while the default is ticked, but waText keeps its contents.
        if (!waDefault.value) CTTextField("Messaggio", waText.value, { waText.value = it }, singleLine = false)
        CTPrimaryButton("Salva messaggio", onClick = {
            savingWa.value = true
            scope.launch { saveWhatsAppTemplate(vm, waDefault.value, waText, waErr, waStatus, savingWa) }
        }, loading = savingWa.value)
        SettingsStatus(waStatus.value, waErr.value)
    }
}

@Composable
fun SettingsAssistantScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    // Null until the first load succeeds; it decides between the loading spinner and the page.
    val settings = remember { mutableStateOf<AssistantSettingsResponse?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val allowed = remember { mutableStateOf<Set<String>>(emptySet()) }
    val actionsEnabled = remember { mutableStateOf(true) }
    val status = remember { mutableStateOf("") }
    val isError = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Retry counter: the effect below is keyed on it, so incrementing it reruns the load.
    val attempt = remember { mutableStateOf(0) }
    LaunchedEffect(attempt.value) {
        try {
            val r = vm.loadAssistantSettings()
            // The editable selection and toggle are copied from the response before settings is
            // set, so the page opens showing the saved choices.
            allowed.value = r.allowedWorkspaceIds.toSet(); actionsEnabled.value = r.actionsEnabled; settings.value = r
        } catch (e: Exception) { loadError.value = e.message ?: "Impossibile caricare le impostazioni." }
    }
    val s = settings.value
    when {
        // An error takes precedence. Retry clears it and bumps attempt, and since settings is
        // still null the spinner shows while loading.
        loadError.value != null -> ErrorState(loadError.value!!) { loadError.value = null; attempt.value++ }
        s == null -> LoadingState()
        else -> SettingsPage {
            SectionHeader("Aziende consultabili dall'assistente")
            // Each workspace is labelled by name, or by id when the name is null. Ticking adds its
            // id to the set and unticking removes it; for example, {a} plus b gives {a, b}.
            // Nothing is sent until Salva is pressed.
            s.workspaces.forEach { w ->
                CTCheckboxRow(w.name ?: w.id, w.id in allowed.value) { on ->
                    allowed.value = if (on) allowed.value + w.id else allowed.value - w.id
                }
            }
            // Local toggle only; it is saved together with the selection.
            FormToggleRow("Azioni dell'assistente (creazione record)", actionsEnabled.value) { actionsEnabled.value = it }
            CTPrimaryButton("Salva", onClick = {
                saving.value = true
                scope.launch { saveAssistantSettings(vm, allowed, actionsEnabled, status, isError, saving) }
            }, loading = saving.value)
            SettingsStatus(status.value, isError.value)
        }
    }
}

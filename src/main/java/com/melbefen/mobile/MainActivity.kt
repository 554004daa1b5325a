/*
 * Hosts the app's single activity and its Compose shell. The activity watches the view model's
 * auth and lock flows to choose between a loading view, the login screen and the main scaffold,
 * and lays a lock dialog over the scaffold while locked. MainScaffold keeps navigation as plain
 * Compose state: a saveable bottom tab, a nullable detail screen drawn over it, editing flags and
 * two bottom-sheet flags. It passes these as MutableState holders to the top-bar actions, the
 * navigation bar and the content renderer, so all of them read and write the same values. The back
 * button and notification taps both navigate by rewriting the tab and the detail screen.
 */
package com.melbefen.mobile

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.melbefen.mobile.data.NotificationDto
import com.melbefen.mobile.ui.ChatScreen
import com.melbefen.mobile.ui.LoadingState
import com.melbefen.mobile.ui.LockScreen
import com.melbefen.mobile.ui.LoginScreen
import com.melbefen.mobile.ui.NotificationsScreen
import com.melbefen.mobile.ui.notifSectionRoute
import com.melbefen.mobile.ui.showUnlockPrompt
import com.melbefen.mobile.ui.theme.Brand
import com.melbefen.mobile.ui.theme.CrmTheme

/** FragmentActivity: il prompt di sblocco (BiometricPrompt) ne richiede una. */
class MainActivity : FragmentActivity() {
    /**
     * ViewModelProvider(this) returns the instance scoped to this activity, so the same
     * AppViewModel and its flows survive configuration changes; lazy defers the lookup until
     * onCreate first touches it.
     */
    private val vm by lazy { ViewModelProvider(this)[AppViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CrmTheme {
                // collectAsState recomposes this block whenever the auth or locked flow emits, so
                // login, logout and lock changes switch the UI without explicit navigation.
                val auth by vm.auth.collectAsState()
                val locked by vm.locked.collectAsState()
                // Loading is checked before LoggedOut, and every other auth state shows the
                // scaffold.
                when {
                    auth is AuthState.Loading -> LoadingState()
                    auth is AuthState.LoggedOut -> LoginScreen(vm)
                    else -> {
                        // The Dialog's dismiss request, raised by a back press, sends the task to
                        // the background instead of hiding the dialog. The dialog never clears the
                        // lock itself: it goes away only when the unlock prompt's success callback
                        // runs vm.unlock(), or when signing out changes the state.
                        MainScaffold(vm)
                        // A window over the app and its sheets, taking their input: the open screen, its form
                        // and a picked file are still there when it is unlocked.
                        if (locked) Dialog(
                            onDismissRequest = { moveTaskToBack(true) },
                            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
                        ) { LockScreen(onRequestUnlock = { showUnlockPrompt(this) { vm.unlock() } }, onLogout = { vm.signOut() }) }
                    }
                }
            }
        }
    }

    /**
     * Runs each time the activity returns to the foreground, including after onStop;
     * refreshIfStale decides whether anything is reloaded.
     */
    override fun onResume() {
        super.onResume()
        vm.refreshIfStale()
    }

    /**
     * Asks the view model to relock once the activity is no longer visible, so the lock dialog can
     * cover the scaffold when the user comes back.
     */
    override fun onStop() {
        super.onStop()
        vm.relock()
    }
}

/**
 * Each piece of state is created once here and passed down as its MutableState holder rather than
 * its value, so children can write to it and this function recomposes when they do.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScaffold(vm: AppViewModel) {
    // rememberSaveable: il tab corrente sopravvive alla ricreazione dell'activity.
    val tabState = rememberSaveable { mutableStateOf(Tab.HOME) }
    // Local code reads and writes through the delegate, while children receive tabState itself;
    // both point to the same state.
    var tab by tabState
    // Schermata di dettaglio aperta sopra il tab (null = si mostra il tab).
    val subState = remember { mutableStateOf<SubScreen?>(null) }
    // Uses plain remember, unlike the tab, so an open detail screen is lost on activity recreation
    // while the selected tab is kept.
    var sub by subState
    // The scope is tied to this composition and is handed to the content renderer; its coroutines
    // are cancelled when MainScaffold leaves composition.
    val scope = rememberCoroutineScope()
    // Stato di ricarica condiviso con le sezioni del tab.
    val refreshing = remember { mutableStateOf(false) }
    // Each sheet flag below is true while its ModalBottomSheet is composed at the end of this
    // function.
    val showAssistantSheetState = remember { mutableStateOf(false) }
    var showAssistantSheet by showAssistantSheetState
    // Lista notifiche in una ModalBottomSheet come l'assistente, non come rotta
    // di navigazione - vedi `openFromNotification` su come apre il dettaglio giusto.
    val showNotificationsSheetState = remember { mutableStateOf(false) }
    var showNotificationsSheet by showNotificationsSheetState
    // Stati di modifica delle schermate di dettaglio; `goBack` li azzera tutti.
    val clientEditingState = remember { mutableStateOf(false) }
    var clientEditing by clientEditingState
    val vendorEditingState = remember { mutableStateOf(false) }
    var vendorEditing by vendorEditingState
    val driverEditingState = remember { mutableStateOf(false) }
    var driverEditing by driverEditingState
    val employeeEditingState = remember { mutableStateOf(false) }
    var employeeEditing by employeeEditingState
    val cashEditingState = remember { mutableStateOf(false) }
    var cashEditing by cashEditingState
    val ddtEditingState = remember { mutableStateOf(false) }
    var ddtEditing by ddtEditingState
    val mandateEditingState = remember { mutableStateOf(false) }
    var mandateEditing by mandateEditingState
    val rentalEditingState = remember { mutableStateOf(false) }
    var rentalEditing by rentalEditingState
    val warehouseEditingState = remember { mutableStateOf(false) }
    var warehouseEditing by warehouseEditingState
    val warehouseAddingItemState = remember { mutableStateOf(false) }
    var warehouseAddingItem by warehouseAddingItemState
    // Accessori bancali
    val bancaliRegisteringState = remember { mutableStateOf(false) }
    var bancaliRegistering by bancaliRegisteringState
    val warehouseItemEditingState = remember { mutableStateOf(false) }
    var warehouseItemEditing by warehouseItemEditingState
    val acciseProvidersSheetState = remember { mutableStateOf(false) }
    var acciseProvidersSheet by acciseProvidersSheetState
    // Contatore che la sezione Posta incrementa per forzare un nuovo caricamento.
    val postaReloadTick = remember { mutableStateOf(0) }
    // Numero di notifiche non lette (badge della campanella).
    val notifUnread = vm.notificationsUnread.collectAsState()

    // Apre il dettaglio giusto quando si tocca una notifica: prima
    // `relatedEntityType`/`relatedEntityId`, poi la sezione ricavata dal link.
    val openFromNotification: (NotificationDto) -> Unit = openFrom@{ n ->
        showNotificationsSheet = false
        // Every known entity type returns early, even when the lookup fails. For example, a "trip"
        // whose id is not found by tripById leaves sub unchanged, and the link is never consulted.
        // A missing id becomes an empty string. Unknown types fall through to the link.
        n.relatedEntityType?.let { type ->
            when (type) {
                "trip" -> {
                    // sub is set only when tripById returns a trip, and the same holds for
                    // vehicleById below.
                    vm.tripById(n.relatedEntityId.orEmpty())?.let { sub = SubScreen.Trip(it) }
                    return@openFrom
                }
                "ddt" -> {
                    // A DDT notification opens the DDT list, not a specific document.
                    sub = SubScreen.Ddt
                    return@openFrom
                }
                "vehicle" -> {
                    vm.vehicleById(n.relatedEntityId.orEmpty())?.let { sub = SubScreen.Vehicle(it) }
                    return@openFrom
                }
                "fuel_tank" -> {
                    // A fuel-tank notification opens the Carburante section, not a specific tank.
                    sub = SubScreen.Carburante
                    return@openFrom
                }
                else -> {}
            }
        }
        // If the link yields no route, the tap only closes the sheet. Tab routes switch the tab
        // and clear sub. The others open a list over the current tab and leave the tab as it is.
        // For example, "mezzi" gives VEHICLES with no detail, and "cassa" shows Cash over whatever
        // tab was selected. Unrecognised route strings do nothing.
        notifSectionRoute(n.linkUrl)?.let { route ->
            when (route) {
                "viaggi" -> { tab = Tab.TRIPS; sub = null }
                "scadenze" -> { tab = Tab.EXPIRATIONS; sub = null }
                "mezzi" -> { tab = Tab.VEHICLES; sub = null }
                "clienti" -> sub = SubScreen.Clients
                "autisti" -> sub = SubScreen.Drivers
                "fornitori" -> sub = SubScreen.Vendors
                "dipendenti" -> sub = SubScreen.Employees
                "cassa" -> sub = SubScreen.Cash
                "ddt" -> sub = SubScreen.Ddt
                "bancali" -> sub = SubScreen.Bancali
                "mandati" -> sub = SubScreen.Mandati
                "magazzino" -> sub = SubScreen.Magazzino
            }
        }
    }

    // Indietro: azzera le modifiche in corso e risale dal dettaglio alla
    // schermata padre (null = tab). Senza dettaglio aperto il tasto indietro
    // resta al sistema.
    val goBack = {
        clientEditing = false
        vendorEditing = false
        driverEditing = false
        employeeEditing = false
        cashEditing = false
        ddtEditing = false
        mandateEditing = false
        rentalEditing = false
        warehouseEditing = false
        warehouseAddingItem = false
        warehouseItemEditing = false
        bancaliRegistering = false
        acciseProvidersSheet = false
        sub =
            when (sub) {
                is SubScreen.ClientDetail -> SubScreen.Clients
                is SubScreen.DriverDetail -> SubScreen.Drivers
                is SubScreen.VendorDetail -> SubScreen.Vendors
                is SubScreen.EmployeeDetail -> SubScreen.Employees
                is SubScreen.CashDetail -> SubScreen.Cash
                is SubScreen.DdtDetail -> SubScreen.Ddt
                is SubScreen.MandateDetail -> SubScreen.Mandati
                is SubScreen.RentalDetail -> SubScreen.Noleggi
                is SubScreen.FuelTankStorico -> SubScreen.Carburante
                is SubScreen.WarehouseDetail -> SubScreen.Magazzino
                is SubScreen.WarehouseItemDetail -> SubScreen.WarehouseDetail((sub as SubScreen.WarehouseItemDetail).warehouse)
                // Clearing the flags first means that a screen left mid-edit does not reopen in
                // edit mode. An item detail returns to WarehouseDetail for the warehouse it
                // carries. A declaration opened from a period returns to AccisePeriod for its
                // fromTrimester, and to Accise when that is null.
                SubScreen.WarehouseCategories -> SubScreen.Magazzino
                is SubScreen.AccisePeriod -> SubScreen.Accise
                is SubScreen.AcciseDeclaration ->
                    (sub as SubScreen.AcciseDeclaration).fromTrimester?.let { SubScreen.AccisePeriod(it) }
                        ?: SubScreen.Accise
                SubScreen.FatturePanoramica -> SubScreen.Fatture
                is SubScreen.FattureSezione -> SubScreen.Fatture
                // Invoice details return to the screen stored in their back field, so the same
                // detail can lead back to whichever list opened it.
                SubScreen.FattureRicevute -> SubScreen.Fatture
                SubScreen.FattureScadenzario -> SubScreen.Fatture
                is SubScreen.FatturaDettaglio -> (sub as SubScreen.FatturaDettaglio).back
                is SubScreen.FatturaRicevutaDettaglio -> (sub as SubScreen.FatturaRicevutaDettaglio).back
                // Any screen not listed, such as Trip or Clients, maps to null, which shows the
                // tab again.
                SubScreen.SettingsProfile -> SubScreen.Settings
                SubScreen.SettingsCompany -> SubScreen.Settings
                SubScreen.SettingsAssistant -> SubScreen.Settings
                else -> null
            }
    }
    // enabled is re-read on every recomposition, so the handler follows sub; with only the tab
    // shown, back presses go to the activity's default handling.
    BackHandler(enabled = sub != null, onBack = goBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "CRM Trasporti",
                        color = Brand.ink,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                },
                navigationIcon = {
                    sub?.let {
                        // The arrow appears only with a detail open and calls the same goBack as
                        // the system back button, so the editing flags are reset on both paths.
                        IconButton(onClick = goBack) {
                            Text("‹", color = Brand.primary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                },
                actions = {
                    with(
                        MainScaffoldTopBarActions(
                            vm, subState, showAssistantSheetState, showNotificationsSheetState, notifUnread,
                            clientEditingState, driverEditingState, vendorEditingState, employeeEditingState,
                            cashEditingState, ddtEditingState, mandateEditingState, rentalEditingState,
                            warehouseEditingState, warehouseAddingItemState, bancaliRegisteringState,
                            warehouseItemEditingState, acciseProvidersSheetState, postaReloadTick,
                        ),
                    ) { invoke() }
                    TextButton(
                        onClick = { vm.signOut() },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                    ) { Text("Logout", color = Brand.onSurfaceVariant, fontSize = 12.sp) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Brand.card),
            )
        },
        bottomBar = {
            Column {
                // The one-pixel line separates the bar from the content, since the bar's own tonal
                // elevation is turned off below.
                HorizontalDivider(thickness = 1.dp, color = Brand.line)
                // tonalElevation 0.dp stops Material 3 from tinting the container, so it keeps
                // exactly Brand.card.
                NavigationBar(
                    containerColor = Brand.card,
                    tonalElevation = 0.dp,
                ) {
                    // NavigationBarContent returns a function of the bar's RowScope, which is
                    // invoked with this; it receives both the tab and the detail holders, so
                    // choosing a tab can also change the detail screen.
                    NavigationBarContent(tabState, subState)(this)
                }
            }
        },
        containerColor = Brand.background,
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // Entrando in un dettaglio: slide da destra + fade; tornando al
            // tab: fade in + slide in uscita.
            AnimatedContent(
                targetState = sub,
                transitionSpec = {
                    if (targetState != null) {
                        (slideInHorizontally { it / 3 } + fadeIn()) togetherWith fadeOut()
                    } else {
                        // The slide lambdas receive the full width, so it / 3 moves content a
                        // third of the way: on a 1080 px container it starts or ends 360 px to the
                        // right. Any non-null target uses the entering spec, so moving from a
                        // detail back to its parent list, such as ClientDetail to Clients, also
                        // slides in.
                        fadeIn() togetherWith (slideOutHorizontally { it / 3 } + fadeOut())
                    }
                },
                label = "subscreen",
            ) { target ->
                MainScaffoldContent(
                    vm, tabState, openFromNotification, scope, subState,
                    clientEditingState, driverEditingState, vendorEditingState, employeeEditingState,
                    ddtEditingState, mandateEditingState, cashEditingState, bancaliRegisteringState,
                    warehouseEditingState, warehouseAddingItemState, warehouseItemEditingState,
                    acciseProvidersSheetState, rentalEditingState, postaReloadTick, refreshing,
                )(this, target)
            }
        }
    }

    // Altezza delle sheet in proporzione all'altezza dello schermo.
    val screenH = LocalConfiguration.current.screenHeightDp

    // skipPartiallyExpanded opens the sheet fully. The body is a fixed 86% of the screen height in
    // dp, so an 800 dp screen gives 688 dp. Because the sheet state is remembered inside this if,
    // each opening starts with a new state.
    if (showAssistantSheet) {
        ModalBottomSheet(
            onDismissRequest = { showAssistantSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Brand.background,
        ) {
            // Both the close button and dismissing the sheet only reset the flag; the sheet leaves
            // composition on the next recomposition.
            SheetHeader("Assistente AI") { showAssistantSheet = false }
            Box(modifier = Modifier.fillMaxWidth().height((screenH * 0.86f).dp)) {
                // Hosts the assistant chat inside the sheet's fixed-height box, which gives the
                // screen bounded constraints to fill.
                ChatScreen(vm)
            }
        }
    }

    // Same setup at 82% of the height, so an 800 dp screen gives 656 dp. Tapping an item runs
    // openFromNotification, which clears this flag before it navigates, so the sheet closes as the
    // target screen opens.
    if (showNotificationsSheet) {
        ModalBottomSheet(
            onDismissRequest = { showNotificationsSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Brand.background,
        ) {
            SheetHeader("Notifiche") { showNotificationsSheet = false }
            Box(modifier = Modifier.fillMaxWidth().height((screenH * 0.82f).dp)) {
                NotificationsScreen(vm, onOpenResource = openFromNotification)
            }
        }
    }
}

/**
 * Draws a sheet's title row. The title takes weight 1f, so it fills the space left by the close
 * button and is measured after it, which keeps the button at the right edge even with a long
 * title.
 */
@Composable
private fun SheetHeader(
    title: String,
    onClose: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = Brand.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // onClose only reports the tap; the caller resets its own sheet flag.
        TextButton(onClick = onClose) { Text("Chiudi") }
    }
}

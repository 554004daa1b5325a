package com.melbefen.mobile

import androidx.activity.compose.BackHandler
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
import com.melbefen.mobile.data.NotificationDto
import com.melbefen.mobile.ui.ChatScreen
import com.melbefen.mobile.ui.NotificationsScreen
import com.melbefen.mobile.ui.notifSectionRoute
import com.melbefen.mobile.ui.theme.Brand

/**
 * Navigation is two pieces of state: `tab` picks the hub and `sub`, when not null, covers it with
 * a detail screen. Setting `sub` never changes `tab`, so clearing it always lands on the tab that
 * was active before.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScaffold(vm: AppViewModel) {
    // rememberSaveable: il tab corrente sopravvive alla ricreazione dell'activity.
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    // Schermata di dettaglio aperta sopra il tab (null = si mostra il tab).
    var sub by remember { mutableStateOf<SubScreen?>(null) }
    val scope = rememberCoroutineScope()
    // Stato di ricarica condiviso con le sezioni del tab.
    var refreshing by remember { mutableStateOf(false) }
    var showAssistantSheet by remember { mutableStateOf(false) }
    // Lista notifiche in una ModalBottomSheet come l'assistente, non come rotta
    // di navigazione - vedi `openFromNotification` su come apre il dettaglio giusto.
    var showNotificationsSheet by remember { mutableStateOf(false) }
    // Stati di modifica delle schermate di dettaglio; `goBack` li azzera tutti.
    var clientEditing by remember { mutableStateOf(false) }
    var vendorEditing by remember { mutableStateOf(false) }
    var driverEditing by remember { mutableStateOf(false) }
    var employeeEditing by remember { mutableStateOf(false) }
    var cashEditing by remember { mutableStateOf(false) }
    var ddtEditing by remember { mutableStateOf(false) }
    var mandateEditing by remember { mutableStateOf(false) }
    var rentalEditing by remember { mutableStateOf(false) }
    var warehouseEditing by remember { mutableStateOf(false) }
    var warehouseAddingItem by remember { mutableStateOf(false) }
    // Accessori bancali
    var bancaliRegistering by remember { mutableStateOf(false) }
    var warehouseItemEditing by remember { mutableStateOf(false) }
    var acciseProvidersSheet by remember { mutableStateOf(false) }
    // Contatore che la sezione Posta incrementa per forzare un nuovo caricamento.
    var postaReloadTick by remember { mutableStateOf(0) }
    // Numero di notifiche non lette (badge della campanella).
    val notifUnread by vm.notificationsUnread.collectAsState()

    // Apre il dettaglio giusto quando si tocca una notifica: prima
    // `relatedEntityType`/`relatedEntityId`, poi la sezione ricavata dal link.
    val openFromNotification: (NotificationDto) -> Unit = openFrom@{ n ->
        showNotificationsSheet = false
        // The entity type takes priority over the link. For "trip" and "vehicle" the branch
        // returns even when the lookup finds nothing, so the link is not consulted and the sheet
        // simply closes.
        n.relatedEntityType?.let { type ->
            when (type) {
                "trip" -> {
                    vm.tripById(n.relatedEntityId.orEmpty())?.let { sub = SubScreen.Trip(it) }
                    // Without this return the link route below would run too and overwrite `sub`.
                    return@openFrom
                }
                "ddt" -> {
                    // Only the DDT list opens. The related id is not used to pick a single
                    // document.
                    sub = SubScreen.Ddt
                    return@openFrom
                }
                "vehicle" -> {
                    vm.vehicleById(n.relatedEntityId.orEmpty())?.let { sub = SubScreen.Vehicle(it) }
                    return@openFrom
                }
                "fuel_tank" -> {
                    // A fuel tank notification opens the tank list, not the history of that tank.
                    sub = SubScreen.Carburante
                    return@openFrom
                }
                else -> {}
            }
        }
        // A null route, or one not listed here, leaves `tab` and `sub` as they are. Routes that
        // name a tab also clear `sub`, while the others only set `sub` over whatever tab is
        // active.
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
                // Back from categories always goes to the Magazzino screen, even when categories
                // were opened from the warehouse tab.
                SubScreen.WarehouseCategories -> SubScreen.Magazzino
                is SubScreen.AccisePeriod -> SubScreen.Accise
                is SubScreen.AcciseDeclaration ->
                    (sub as SubScreen.AcciseDeclaration).fromTrimester?.let { SubScreen.AccisePeriod(it) }
                        ?: SubScreen.Accise
                // All invoice sub-views return to the Fatture hub. A single invoice instead
                // returns to the screen stored in its `back` field.
                SubScreen.FatturePanoramica -> SubScreen.Fatture
                is SubScreen.FattureSezione -> SubScreen.Fatture
                SubScreen.FattureRicevute -> SubScreen.Fatture
                SubScreen.FattureScadenzario -> SubScreen.Fatture
                is SubScreen.FatturaDettaglio -> (sub as SubScreen.FatturaDettaglio).back
                is SubScreen.FatturaRicevutaDettaglio -> (sub as SubScreen.FatturaRicevutaDettaglio).back
                // The settings subpages return to Settings even when reached from elsewhere, for
                // example SettingsCompany opened from Contabilita.
                SubScreen.SettingsProfile -> SubScreen.Settings
                SubScreen.SettingsCompany -> SubScreen.Settings
                SubScreen.SettingsAssistant -> SubScreen.Settings
                else -> null
            }
    }
    // Only active while a detail is open. With `sub` null the system handles back. Any detail not
    // mapped in `goBack` falls to `else -> null` and so returns straight to the tab.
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
                        // Same action as the system back key, so the editing flags are reset here
                        // too.
                        IconButton(onClick = goBack) {
                            Text("‹", color = Brand.primary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                },
                actions = {
                    IconButton(onClick = { showAssistantSheet = true }) { Icon(AppIcons.Assistant, "Assistente AI", tint = Brand.gray500) }
                    // Campanella con badge del numero di notifiche non lette
                    // (icona piena finche' ce ne sono).
                    IconButton(onClick = { showNotificationsSheet = true }) {
                        BadgedBox(
                            badge = {
                                val unread = notifUnread
                                if (unread != null && unread > 0) {
                                    // A null or zero count shows no badge. Counts above 99 are
                                    // capped: 150 unread shows "99+".
                                    Badge(containerColor = Brand.destructive, contentColor = Color.White) {
                                        Text(
                                            if (unread > 99) "99+" else unread.toString(),
                                            fontSize = 8.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }
                                }
                            },
                        ) {
                            // A null count counts as zero here, so the outline bell shows until
                            // the count is known.
                            Icon(
                                if ((notifUnread ?: 0) > 0) AppIcons.BellFilled else AppIcons.Bell,
                                contentDescription = "Notifiche",
                                tint = Brand.gray500,
                            )
                        }
                    }
                    TextButton(
                        onClick = { vm.logout() },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                    ) { Text("Logout", color = Brand.onSurfaceVariant, fontSize = 12.sp) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Brand.card),
            )
        },
        bottomBar = {
            Column {
                HorizontalDivider(thickness = 1.dp, color = Brand.line)
                NavigationBar(
                    containerColor = Brand.card,
                    tonalElevation = 0.dp,
                ) {
                    // Una voce per hub.
                    HubTabs.forEach { entry ->
                        // Tap = apri l'hub; se e' aperto un dettaglio di questo
                        // hub si torna alla Home.
                        val selected = tab == entry.tab && sub?.let { subHub(it) == entry.tab } != false
                        fun pick() {
                            // `== true` sends a null `sub` to the else branch. Only a detail
                            // belonging to this hub sends the user to Home.
                            if (sub?.let { subHub(it) == entry.tab } == true) {
                                sub = null
                                tab = Tab.HOME
                            } else {
                                tab = entry.tab
                                sub = null
                            }
                        }
                        // `selected` is true with no detail open, because `null != false` holds.
                        // With a detail open, an item lights up only if both `tab` and the
                        // detail's hub match it.
                        NavigationBarItem(
                            selected = selected,
                            onClick = { pick() },
                            icon = { Icon(entry.icon, entry.label, modifier = Modifier.size(20.dp)) },
                            // Etichetta sotto l'icona sempre visibile.
                            label = {
                                Text(entry.label, fontSize = 9.sp, maxLines = 1)
                            },
                            alwaysShowLabel = true,
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Brand.primary,
                                selectedTextColor = Brand.primary,
                                indicatorColor = Brand.light,
                                unselectedIconColor = Brand.gray400,
                                unselectedTextColor = Brand.gray400,
                            ),
                        )
                    }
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
                        // The transition only checks whether the target is null. Going from one
                        // detail to another uses the entering animation.
                        fadeIn() togetherWith (slideOutHorizontally { it / 3 } + fadeOut())
                    }
                },
                label = "subscreen",
            ) { target ->
                when (target) {
                    is SubScreen.Trip -> TripDetailScreen(vm, target.trip)
                    // `onNavigate` can set any SubScreen, so back from a page opened this way
                    // follows the `goBack` mapping rather than returning to Settings.
                    SubScreen.Settings -> SettingsView(vm, onNavigate = { sub = it })
                    SubScreen.SettingsProfile -> ProfileView(vm)
                    SubScreen.SettingsCompany -> CompanyView(vm)
                    SubScreen.SettingsAssistant -> AiSettingsView(vm)
                    SubScreen.Bancali ->
                        BancaliView(
                            vm,
                            onOpen = { sub = SubScreen.BancaliDetail(it) },
                            onEditing = { bancaliRegistering = it },
                        )
                    is SubScreen.BancaliDetail ->
                        BancaliDetailScreen(vm, target.bancaliList)
                    SubScreen.Accise ->
                        AcciseView(
                            vm,
                            onPeriod = { sub = SubScreen.AccisePeriod(it) },
                            onProviders = { acciseProvidersSheet = it },
                        )
                    is SubScreen.AccisePeriod ->
                        AcciseDetailScreen(vm, target.trimester, onPdf = { sub = SubScreen.AcciseDeclaration(it) })
                    is SubScreen.AcciseDeclaration ->
                        AcciseDeclarationScreen(vm, target.trimester)
                    SubScreen.Fatture ->
                        FattureView(vm, onNavigate = { sub = it })
                    SubScreen.FatturePanoramica -> FatturePanoramicaView(vm)
                    is SubScreen.FattureSezione -> FattureSezioneView(vm, target.section)
                    SubScreen.FattureRicevute -> FattureRicevuteView(vm)
                    SubScreen.FattureScadenzario -> FattureScadenzarioView(vm)
                    is SubScreen.FatturaDettaglio -> FatturaDettaglioView(vm, target.invoice)
                    is SubScreen.FatturaRicevutaDettaglio ->
                        FatturaRicevutaDettaglioView(vm, target.received)
                    // A change inside the DDT detail sets `sub` to null, which goes straight to
                    // the tab rather than back to the DDT list.
                    SubScreen.Ddt -> DdtView(vm, onOpen = { sub = SubScreen.DdtDetail(it) }, onEditing = { ddtEditing = it })
                    is SubScreen.DdtDetail -> DdtDetailScreen(vm, target.ddts, onChanged = { sub = null })
                    SubScreen.Trial -> CompanyTrialView(vm)
                    SubScreen.PrivacyPolicy ->
                        LegalTextView(vm, "Informativa alla privacy (GDPR)", "privacy", "privacy")
                    SubScreen.TermsOfService ->
                        LegalTextView(vm, "Condizioni di servizio", "conditions", "condizioni")
                    SubScreen.DataSettings -> DataSettingsView(vm)
                    SubScreen.ImportData -> ImportDataView(vm)
                    SubScreen.Fornitori -> {
                        com.melbefen.mobile.ui.FornitoriView(vm)
                    }
                    SubScreen.Noleggi -> {
                        com.melbefen.mobile.ui.NoleggiView(vm, onOpen = {
                            sub = SubScreen.RentalDetail(it)
                        }, onEditing = { rentalEditing = it })
                    }
                    is SubScreen.RentalDetail -> {
                        com.melbefen.mobile.ui.NoleggioDetailScreen(vm, eq = target.equip)
                    }
                    SubScreen.Finanze -> {
                        com.melbefen.mobile.ui.CashFlowView(vm)
                    }
                    // The counter lives here rather than in PostaView, so its value is kept when
                    // the user leaves Posta and comes back.
                    SubScreen.Posta ->
                        com.melbefen.mobile.ui.PostaView(
                            vm,
                            reloadTick = postaReloadTick,
                            onReload = { postaReloadTick++ },
                        )
                    SubScreen.Contabilita -> {
                        // Back from Accise has no mapping in `goBack` and returns to the tab, not
                        // to Contabilita.
                        com.melbefen.mobile.ui.AccountingView(vm, onOpenAccise = { sub = SubScreen.Accise }, onOpenDatiFiscali = {
                            sub = SubScreen.SettingsCompany
                        })
                    }
                    SubScreen.Trenord -> TrenordView(vm)
                    SubScreen.WarehouseCategories -> com.melbefen.mobile.ui.WarehouseCategoriesView(vm)
                    is SubScreen.Carta -> CardDetailView(vm, id = target.id, onOpenMovement = { sub = SubScreen.Movimento(it) })
                    is SubScreen.WarehouseDetail -> com.melbefen.mobile.ui.WarehouseDetailScreen(vm, openItemId = target.openItemId, onOpenItem = { item -> sub = SubScreen.WarehouseItemDetail(target.warehouse, item) }, onAddingItem = { warehouseAddingItem = it })
                    is SubScreen.WarehouseItemDetail -> com.melbefen.mobile.ui.WarehouseItemDetailScreen(vm, warehouse = target.warehouse, item = target.item, onChanged = { warehouseItemEditing = it })
                    // Same callbacks as the warehouse tab, so both entry points open the same
                    // warehouse and category screens.
                    SubScreen.Magazzino -> com.melbefen.mobile.ui.WarehouseView(vm, onOpenWarehouse = { wh -> sub = SubScreen.WarehouseDetail(wh) }, onCategories = { sub = SubScreen.WarehouseCategories }, onEditing = { warehouseEditing = it })
                    is SubScreen.Movimento ->
                        com.melbefen.mobile.ui.MovementDetailView(vm, id = target.id, onOpenCard = { sub = SubScreen.Carta(it) }, onEditing = { cashEditing = it })
                    SubScreen.Carburante ->
                        FuelTanksView(
                            vm,
                            onEditing = { editing -> },
                            onOpenStorico = { tankId -> sub = SubScreen.FuelTankStorico(tankId) },
                        )
                    SubScreen.Notifiche ->
                        NotificationsSettingsView(vm)
                    // Shares the handler with the sheet. Opening a notification from here replaces
                    // this screen with the target detail, or leaves it showing when nothing
                    // matches.
                    SubScreen.NotificheElenco ->
                        NotificationsView(vm, onOpenNotification = openFromNotification)
                    SubScreen.Utenti ->
                        UsersView(vm)
                    SubScreen.Cronologia ->
                        LogView(vm)
                    SubScreen.PianoAbbonamento ->
                        PianoAbbonamentoView(vm)
                    is SubScreen.FuelTankStorico ->
                        FuelTankStoricoView(vm, target.tankId)
                    // Tab switches do not animate: the target stays null and only `tab` changes
                    // inside it.
                    null -> {
                        when (tab) {
                            Tab.HOME -> HomeView(vm, onNavigate = { sub = it })
                            Tab.TRIPS -> TripsView(
                                vm,
                                refreshing,
                                onOpen = { sub = SubScreen.Trip(it) },
                                onEditing = {},
                                onNew = {},
                            )
                            Tab.EXPIRATIONS -> ExpirationsView(vm)
                            Tab.CLIENTS -> ClientsView(vm, onOpen = { sub = SubScreen.ClientDetail(it) }, onEditing = {}, onNew = {})
                            Tab.VEHICLES -> VehiclesView(vm, onOpen = { sub = SubScreen.Vehicle(it) }, onEditing = {})
                            Tab.DRIVERS -> DriversView(vm, onOpen = { sub = SubScreen.DriverDetail(it) }, onEditing = { })
                            Tab.MANDATES -> MandatesView(vm, onOpen = { sub = SubScreen.MandateDetail(it) }, onEditing = { mandateEditing = it })
                            Tab.VENDORS -> VendorsView(vm, onOpen = { sub = SubScreen.VendorDetail(it) }, onEditing = { vendorEditing = it }, onNew = { })
                            Tab.EMPLOYEES -> EmployeesView(vm, onOpen = { sub = SubScreen.EmployeeDetail(it) }, onEditing = { employeeEditing = it })
                            Tab.CASH -> CashView(vm, onOpen = { sub = SubScreen.CashDetail(it) }, onEditing = { cashEditing = it })
                            Tab.WAREHOUSE -> com.melbefen.mobile.ui.WarehouseView(vm, onOpenWarehouse = { wh -> sub = SubScreen.WarehouseDetail(wh) }, onCategories = { sub = SubScreen.WarehouseCategories }, onEditing = { warehouseEditing = it })
                            Tab.SETTINGS -> com.melbefen.mobile.ui.SettingsView(vm, onNavigate = { sub = it })
                            else -> {}
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    // Altezza delle sheet in proporzione all'altezza dello schermo.
    val screenH = LocalConfiguration.current.screenHeightDp

    // Drawn after the Scaffold so the sheet covers the bars. `skipPartiallyExpanded` opens it
    // fully at once.
    if (showAssistantSheet) {
        // The sheet state is created inside the `if`, so each opening starts from a fresh state.
        ModalBottomSheet(
            onDismissRequest = { showAssistantSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Brand.background,
        ) {
            SheetHeader("Assistente AI") { showAssistantSheet = false }
            // The height follows the screen: on an 800dp tall screen the chat gets 800 × 0.86 =
            // 688dp.
            Box(modifier = Modifier.fillMaxWidth().height((screenH * 0.86f).dp)) {
                ChatScreen(vm)
            }
        }
    }

    // A notification tap also sets this flag to false through `openFromNotification`, so the sheet
    // closes before the detail shows.
    if (showNotificationsSheet) {
        ModalBottomSheet(
            onDismissRequest = { showNotificationsSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Brand.background,
        ) {
            SheetHeader("Notifiche") { showNotificationsSheet = false }
            // A slightly shorter height than the assistant: 800 × 0.82 = 656dp on an 800dp screen.
            Box(modifier = Modifier.fillMaxWidth().height((screenH * 0.82f).dp)) {
                NotificationsScreen(vm, onOpenNotification = openFromNotification)
            }
        }
    }
}

/**
 * Header shared by both sheets. "Chiudi" runs the same flag reset as dismissing the sheet by swipe
 * or outside tap.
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
        // Weight 1f takes the remaining width, which pushes the close button to the right edge.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = Brand.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        TextButton(onClick = onClose) { Text("Chiudi") }
    }
}

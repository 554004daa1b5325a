/*
 * Shows a full-screen fleet map with a rounded bottom panel laid over it, where the panel is
 * capped at 55% of the available height and scrolls inside that cap. GeoScreen holds three pieces
 * of state (requesting, requested, inviteError) and passes them down as plain values. Both the
 * summary action and the invite card button call the same onRequest. That callback launches
 * sendGpsInterest, which writes its outcome back through the MutableState holders and clears
 * requesting last. The map is configured and created once, resumed when it enters composition, and
 * paused and detached when it leaves.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.ui.theme.Brand
import java.io.File
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView

/**
 * Schermata GPS: mappa della flotta con un pannello in basso che mostra
 * l'invito a collegare il localizzatore e l'elenco dei mezzi.
 */
@Composable
fun GeoScreen(vm: AppViewModel) {
    // A UiState wrapper rather than a bare list, so the panel can tell loading, failure and empty
    // fleet apart; each emission of the flow recomposes the screen.
    val vehicles by vm.vehicles.collectAsState()
    val scope = rememberCoroutineScope()

    // The holders themselves, not just their values, are kept because sendGpsInterest writes to
    // them from a coroutine. rememberSaveable keeps requesting and requested across configuration
    // changes, while inviteError uses plain remember and resets to "" on recreation.
    val requestingState = rememberSaveable { mutableStateOf(false) }
    var requesting by requestingState
    // In this code requested only ever goes from false to true, so once a send succeeds the
    // request stays closed.
    val requestedState = rememberSaveable { mutableStateOf(false) }
    var requested by requestedState
    // Empty = no error.
    val inviteErrorState = remember { mutableStateOf("") }
    // Passed on as null when empty via ifEmpty, which is the signal GeoInviteCard checks.
    var inviteError by inviteErrorState

    // BoxWithConstraints exposes maxHeight for sizing the panel; for example, 800dp of height
    // gives a panel cap of 440dp.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Brand.background)
    ) {
        // The map is declared first so the panel declared after it draws on top.
        GeoFleetMapView(modifier = Modifier.fillMaxSize())

        GeoFleetPanel(
            modifier = Modifier.align(Alignment.BottomCenter),
            maxPanelHeight = maxHeight * 0.55f,
            vehicleState = vehicles,
            onRetryVehicles = { vm.loadAll(true) },
            requesting = requesting,
            requested = requested,
            inviteError = inviteError.ifEmpty { null },
            onRequest = {
                if (!requesting && !requested) {
                    // requesting is set before the launch, so a second tap arriving before the
                    // coroutine runs fails the guard above. Clearing inviteError hides an earlier
                    // failure message while the new send is in flight.
                    requesting = true; inviteError = ""
                    // A failed send can be retried, while a successful one stays blocked by requested.
                    scope.launch { sendGpsInterest(vm, requestedState, inviteErrorState, requestingState) }
                }
            }
        )
    }
}

/**
 * Stateless: everything shown is derived from the parameters, and user actions go back only
 * through the two callbacks.
 */
@Composable
private fun GeoFleetPanel(
    modifier: Modifier,
    maxPanelHeight: Dp,
    vehicleState: UiState<List<VehicleDto>>,
    onRetryVehicles: () -> Unit,
    requesting: Boolean,
    requested: Boolean,
    inviteError: String?,
    onRequest: () -> Unit
) {
    val sheetShape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
    // Any state other than Ready yields an empty list, so during loading the summary reads "0
    // mezzi · 0 GPS attivi". The sort is case-insensitive, and a null plate sorts as "" and
    // therefore first.
    val vehicles = ((vehicleState as? UiState.Ready)?.data ?: emptyList())
        .sortedBy { it.plate?.lowercase().orEmpty() }
    // Leaves room for the handle strip. For example, 440dp gives a 416dp list, while a 150dp cap
    // gives 140dp, and the Column's own heightIn still bounds the result.
    val listMaxHeight = (maxPanelHeight - 24.dp).coerceAtLeast(140.dp)

    // shadow comes before clip with clip = false so the elevation shadow falls outside the rounded
    // clip; border reuses the same shape so it follows the corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = maxPanelHeight)
            .shadow(elevation = 12.dp, shape = sheetShape, clip = false)
            .clip(sheetShape)
            .background(Brand.card)
            .border(1.dp, Brand.line, sheetShape)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // A purely visual handle: no drag or gesture handling is attached to it.
            Box(
                modifier = Modifier
                    .width(40.dp)
                    .height(5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Brand.line)
            )
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = listMaxHeight),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item {
                // Only an explicit true counts, so a null gpsActive counts as inactive. Plurals
                // switch only on exactly 1: for example, 3 vehicles with 1 active gives "3 mezzi ·
                // 1 GPS attivo", and 0 gives "mezzi".
                val on = vehicles.count { it.gpsActive == true }
                GeoPanelInline(
                    icon = { Icon(Icons.Filled.SettingsInputAntenna, null, tint = Brand.navy, modifier = Modifier.size(15.dp)) },
                    text = "${vehicles.size} mezz${if (vehicles.size == 1) "o" else "i"} · $on GPS attiv${if (on == 1) "o" else "i"}",
                    actionLabel = "Richiedi preventivo",
                    onAction = onRequest
                )
            }
            item {
                GeoInviteCard(
                    requesting = requesting,
                    requested = requested,
                    error = inviteError,
                    onRequest = onRequest
                )
            }

            // The first two items are always present; this when only chooses what follows them.
            when (vehicleState) {
                is UiState.Failed -> item {
                    GeoPanelInline(
                        icon = { Icon(Icons.Filled.Warning, null, tint = Brand.red, modifier = Modifier.size(15.dp)) },
                        text = "Errore nel caricamento della flotta",
                        actionLabel = "Riprova",
                        onAction = onRetryVehicles
                    )
                }
                is UiState.Loading, UiState.Idle -> item {
                    // Idle is shown the same as Loading, so before the first load the panel
                    // already reads as loading.
                    GeoPanelInline(icon = { CircularProgressIndicator(Modifier.size(15.dp), strokeWidth = 2.dp) }, text = "Carico la flotta…")
                }
                is UiState.Ready -> {
                    // vehicles is the sorted copy of the Ready data, so an empty Ready list lands
                    // here instead of producing zero rows.
                    if (vehicles.isEmpty()) {
                        item {
                            GeoPanelInline(icon = { Icon(Icons.Filled.LocalShipping, null, tint = Brand.subtle, modifier = Modifier.size(15.dp)) }, text = "Nessun mezzo in flotta")
                        }
                    } else {
                        // Keying by id keeps each row's identity when the sort order changes;
                        // Compose rejects duplicate keys at runtime, so ids must be unique within
                        // the list.
                        items(vehicles.size, key = { vehicles[it].id }) { i -> GeoVehicleRow(vehicles[i]) }
                    }
                }
            }
        }
    }
}

/**
 * The trailing action appears only when both actionLabel and onAction are given; with either one
 * missing, the row is just an icon and text.
 */
@Composable
private fun GeoPanelInline(
    icon: @Composable () -> Unit,
    text: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon()
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text all the remaining width, which pushes the action label to the
        // end of the row.
        Text(text, color = Brand.subtle, fontSize = 13.sp, modifier = Modifier.weight(1f))
        if (actionLabel != null && onAction != null) {
            // clickable sits outside padding in the modifier chain, so the 8dp start padding is
            // part of the tap area.
            Text(
                actionLabel,
                color = Brand.navy,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clickable(onClick = onAction)
                    .padding(start = 8.dp)
            )
        }
    }
}

@Composable
private fun GeoInviteCard(
    requesting: Boolean,
    requested: Boolean,
    error: String?,
    onRequest: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Brand.amber.copy(alpha = 0.10f))
            .border(1.dp, Brand.amber.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.LocationOff, null, tint = Brand.amber, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
            Text("Nessun localizzatore collegato", color = Brand.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(
            "Collega il GPS dei tuoi mezzi per vederli qui in tempo reale: posizione, percorso e stato. Ti contattiamo noi per l'installazione.",
            color = Brand.subtle,
            fontSize = 13.sp
        )
        // A successful request takes precedence over an error; the error row is shown only while
        // requested is false, and its text is fixed, not the message stored in state.
        if (requested) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.CheckCircle, null, tint = Brand.green, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(6.dp))
                Text("Richiesta registrata: ti contatteremo per collegare il GPS della flotta.", color = Brand.green, fontSize = 13.sp)
            }
        } else if (error != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Warning, null, tint = Brand.red, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(6.dp))
                Text("Invio non riuscito, riprova.", color = Brand.red, fontSize = 13.sp)
            }
        }
        // When canSend is false, the clickable modifier is dropped entirely rather than disabled,
        // so taps while sending or after success do nothing.
        val canSend = !requesting && !requested
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(50))
                .background(Brand.gold.copy(alpha = if (requested) 0.5f else 1f))
                .then(if (canSend) Modifier.clickable(onClick = onRequest) else Modifier)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A spinner replaces the icon during the send; after success the icon switches to a
            // check.
            if (requesting) {
                CircularProgressIndicator(color = Brand.navy, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
            } else {
                Icon(
                    if (requested) Icons.Filled.Check else Icons.Filled.SettingsInputAntenna,
                    null,
                    tint = Brand.navy,
                    modifier = Modifier.size(16.dp)
                )
            }
            Spacer(Modifier.width(6.dp))
            Text(
                if (requested) "Richiesta inviata" else "Collega il GPS",
                color = Brand.navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
private fun GeoVehicleRow(v: VehicleDto) {
    // Titolo: marca e modello; altrimenti l'etichetta del tipo di mezzo,
    // in ultima istanza "Mezzo".
    val brand = v.brand?.takeIf { it.isNotBlank() }
    val model = v.model?.takeIf { it.isNotBlank() }
    // Blank brand or model values are removed before joining. For example, brand "A" with model "
    // " gives "A", and when both are missing the vehicle type label is used, or "Mezzo" when that
    // is blank too.
    val title = listOfNotNull(brand, model).joinToString(" ").ifBlank {
        v.vehicleType?.takeIf { it.isNotBlank() }?.let { vehicleTypeLabel(it) } ?: "Mezzo"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Brand.background)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.LocalShipping, null, tint = Brand.subtle, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // A missing plate shows a dash; the panel sort has already put such rows first.
            Text(v.plate ?: "—", color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Riga secondaria solo se il titolo non è vuoto.
            if (title.isNotBlank()) {
                Text(title, color = Brand.subtle, fontSize = 11.sp, maxLines = 1)
            }
        }
        Spacer(Modifier.width(8.dp))
        // The badge is added to every row without reading any field of v.
        GpsMissingBadge()
    }
}

/**
 * Badge neutro "GPS non collegato" per la riga mezzo.
 */
@Composable
private fun GpsMissingBadge() {
    // RoundedCornerShape(50) rounds each corner by half the height, which turns the badge into a
    // pill.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Brand.line.copy(alpha = 0.6f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.LocationOff, null, tint = Brand.subtle, modifier = Modifier.size(11.dp))
        Spacer(Modifier.width(4.dp))
        Text("GPS non collegato", color = Brand.subtle, fontSize = 11.sp)
    }
}

@Composable
private fun GeoFleetMapView(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Configurazione osmdroid una sola volta, prima di creare la MapView.
    remember {
        Configuration.getInstance().let { config ->
            config.userAgentValue = "MelbeFenApp/1.0 (Android)"
            // Base path and tile cache both sit under the app's private cache directory, so no
            // shared storage access is involved and the system may clear the tiles.
            config.osmdroidBasePath = context.cacheDir
            config.osmdroidTileCache = File(context.cacheDir, "osm-tiles")
        }
        true
    }
    // One MapView per composition lifetime; the AndroidView factory returns this same instance
    // rather than building a new one.
    val mapView = remember { MapView(context) }
    // Keyed on Unit, the effect runs once on entry and disposes once on exit. It follows
    // composition, not the activity lifecycle.
    DisposableEffect(Unit) {
        mapView.onResume()
        onDispose {
            mapView.onPause()
            mapView.onDetach()
        }
    }
    AndroidView(
        modifier = modifier,
        factory = {
            mapView.apply {
                // This setup runs once, when AndroidView first creates the view. Zoom starts at 6
                // and can't go below 4, and the start center is a fixed point.
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                // On-screen zoom buttons are hidden, so zooming relies on the multi-touch gestures
                // enabled above.
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                setMinZoomLevel(4.0)
                controller.setZoom(6.0)
                controller.setCenter(GeoPoint(42.4, 12.85))
            }
        }
    )
}

/**
 * Takes the three state holders from GeoScreen and writes the result of vm.requestGpsInterest back
 * into them. A false result and a thrown exception lead to the same error.
 */
private suspend fun sendGpsInterest(vm: AppViewModel, requested: MutableState<Boolean>, errorMsg: MutableState<String>, requesting: MutableState<Boolean>) {
    try {
        val ok = vm.requestGpsInterest()
        // Only whether the message is non-empty matters, since GeoInviteCard shows its own fixed
        // text.
        if (ok) requested.value = true else errorMsg.value = "Invio non riuscito, riprova."
    } catch (e: Exception) {
        errorMsg.value = "Invio non riuscito, riprova."
    } finally {
        // finally runs on every path, including cancellation, so requesting is always cleared and
        // a failed send leaves the button tappable again.
        requesting.value = false
    }
}

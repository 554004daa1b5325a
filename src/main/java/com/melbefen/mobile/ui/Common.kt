/*
 * Turns raw trip and waypoint codes, ISO date strings, minute counts and euro amounts into Italian
 * labels, colours and display text, and provides the shared Compose pieces (cards, pills,
 * full-screen states, search field, detail rows) that show them. The status helpers all use one
 * vocabulary of status codes: the step helpers treat a null status as "draft", and tripStatusColor
 * gives null and unknown codes the same subtle colour as draft. Date text passes through parseDate
 * or Instant.parse before formatting, with "—" for any missing value. ExpiryRow chains formatDate,
 * urgencyOf and DetailRow to show a coloured expiry line.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.data.AddressLite
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.ui.theme.Brand
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

// ---- Mappature stato viaggio ----

val TRIP_STATUS_LABEL = mapOf(
    "draft" to "Bozza", "planned" to "Pianificato", "assigned" to "Assegnato",
    "in_pickup" to "In carico", "in_transit" to "In transito",
    "in_delivery" to "In consegna", "completed" to "Completato",
    "cancelled" to "Annullato"
)

/**
 * Holds the same eight codes as the keys of TRIP_STATUS_LABEL, in the forward order that
 * tripNextStep follows, with cancelled placed after completed.
 */
val TRIP_STATUS_ORDER = listOf(
    "draft", "planned", "assigned", "in_pickup", "in_transit",
    "in_delivery", "completed", "cancelled"
)

/**
 * Looking up a type that is not a key here returns null, so callers need their own fallback label.
 */
val WAYPOINT_TYPE_LABEL = mapOf(
    "pickup" to "Carico", "delivery" to "Scarico", "rest_stop" to "Sosta",
    "refuel" to "Rifornimento", "overnight" to "Riposo notturno",
    "toll" to "Casello", "client_visit" to "Visita cliente",
    "port_embark" to "Imbarco porto", "port_disembark" to "Sbarco porto",
    "trailer_drop" to "Stacco rimorchio", "custom" to "Tappa"
)

/**
 * No null-to-draft mapping is needed here, because null reaches the else branch, which uses the
 * same colour as draft.
 */
fun tripStatusColor(status: String?): Color = when (status) {
    "draft" -> Brand.subtle
    "planned", "assigned" -> Brand.amber
    "in_pickup", "in_transit", "in_delivery" -> Brand.blue
    "completed" -> Brand.green
    "cancelled" -> Brand.red
    else -> Brand.subtle
}

/** A quale stato porta il prossimo step dell'avanzamento guidato (null = nessuno). */
fun tripNextStep(status: String?): String? = when (status ?: "draft") {
    "draft", "planned", "assigned" -> "in_pickup"   // inizia il carico
    "in_pickup" -> "in_transit"                     // partito dal carico -> in viaggio
    "in_transit" -> "in_delivery"                   // arrivato a destinazione
    "in_delivery" -> "completed"                    // consegnato
    else -> null
}

/** Etichetta del bottone di avanzamento per lo stato attuale (null = nessuna azione). */
fun tripNextActionLabel(status: String?): String? = when (status ?: "draft") {
    "draft", "planned", "assigned" -> "Inizia carico"
    "in_pickup" -> "Partito, in viaggio"
    "in_transit" -> "Arrivato, in consegna"
    "in_delivery" -> "Consegnato ✓"
    else -> null
}

/** Step dell'indicatore di progresso (0..4) per lo stato attuale. */
fun tripStepIndex(status: String?): Int? = when (status ?: "draft") {
    "draft", "planned", "assigned" -> 0   // inizio
    "in_pickup" -> 1                      // carico
    "in_transit" -> 2                     // viaggio
    "in_delivery" -> 3                    // scarico
    "completed" -> 4                      // consegnato
    else -> null
}

/**
 * Colore di uno stato viaggio, prima leggendo l'override
 * (hex come "#RRGGBB"), e ricadendo nel fisso.
 */
fun tripStatusColorWithOverrides(status: String?, overrides: Map<String, String>): Color {
    // The override is used only if it is exactly "#" plus six hex digits: "#1a2B3c" is accepted,
    // while "#FFF", "1a2B3c" or an eight-digit alpha form are ignored.
    overrides[status]?.let { hex ->
        if (hex.matches(Regex("^#[0-9a-fA-F]{6}$"))) {
            // parseColor turns a six-digit "#RRGGBB" into a fully opaque ARGB int, so overrides
            // cannot set transparency.
            return Color(android.graphics.Color.parseColor(hex))
        }
    }
    // Reached when there is no override for the status or the override is malformed.
    return tripStatusColor(status)
}

/** Colore di rilievo di una tappa per tipo. */
fun waypointColor(type: String?): Color = when (type) {
    "overnight" -> Brand.blue
    "pickup" -> Brand.green
    "delivery" -> Brand.red
    "refuel" -> Brand.amber
    "rest_stop" -> Brand.blue
    else -> Brand.navy
}

/** Formatta una durata in minuti come "4h 20m" (o "—" se nulla/0). */
fun formatDurationMinutes(minutes: Int?): String {
    // Null, zero and negative values all show the dash.
    if (minutes == null || minutes <= 0) return "—"
    // Worked example: 260 gives h=4 and m=20, so "4h 20m"; 45 gives "45m" with no hour part; 120
    // gives "2h 0m", because minutes are always printed.
    val h = minutes / 60
    val m = minutes % 60
    return (if (h > 0) "${h}h " else "") + "${m}m"
}

/**
 * The formatters are immutable and thread-safe, so file-level instances are shared by all calls;
 * their patterns are all numeric.
 */
private val itDate = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ITALIAN)
private val itDateTime = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ITALIAN)
private val itDayTime = DateTimeFormatter.ofPattern("dd/MM HH:mm", Locale.ITALIAN)

/** "dd/MM/yyyy" dall'ISO ("yyyy-MM-dd" o timestamp). */
fun formatDate(raw: String?): String {
    // Any string that parseDate rejects shows as "—", not as the raw text.
    val d = parseDate(raw) ?: return "—"
    return d.format(itDate)
}

/** "dd/MM/yyyy HH:mm" in fuso Europe/Rome partendo da un ISO con orario (Instant).
 *  Se è solo una data, delega a [formatDate]. */
fun formatDateTime(raw: String?): String {
    // Blank text is checked first, so Instant.parse only ever gets a non-empty string.
    if (raw.isNullOrBlank()) return "—"
    return try {
        // Instant.parse accepts only a full ISO-8601 instant, such as one ending in Z; a plain
        // "yyyy-MM-dd" throws here.
        val instant = Instant.parse(raw)
        // The zone is fixed to Europe/Rome rather than the device zone, so the same instant shows
        // the same clock time on every device.
        instant.atZone(ZoneId.of("Europe/Rome")).format(itDateTime)
    } catch (e: Throwable) {
        // The fallback shows date-only text without a time, or "—" if parseDate also fails.
        formatDate(raw)
    }
}

/** "dd/MM HH:mm" in Europe/Rome. */
fun formatDayTime(raw: String?): String {
    if (raw.isNullOrBlank()) return "—"
    return try {
        val instant = Instant.parse(raw)
        instant.atZone(ZoneId.of("Europe/Rome")).format(itDayTime)
    } catch (e: Throwable) {
        // The fallback uses the full "dd/MM/yyyy" pattern, so a date-only input comes out with a
        // year and no time, in a different shape from the normal "dd/MM HH:mm".
        formatDate(raw)
    }
}

/**
 * A blank or missing city gives null even when a province is set; a province is appended only if
 * it is non-blank, e.g. city "Brescia" and province "BS" give "Brescia (BS)".
 */
private fun displayAddress(a: AddressLite?): String? =
    a?.city?.takeIf { it.isNotBlank() }?.let { city ->
        a.province?.takeIf { it.isNotBlank() }?.let { "$city ($it)" } ?: city
    }

/** "Brescia → Verona" (solo carico/scarico disponibili) o null. */
fun tripRouteText(trip: TripDto): String? {
    val a = displayAddress(trip.pickupAddress)
    val b = displayAddress(trip.deliveryAddress)
    // Either end alone still produces text: only a pickup gives "da Brescia", and only a delivery
    // gives "per Verona".
    return when {
        a != null && b != null -> "$a → $b"
        a != null -> "da $a"
        b != null -> "per $b"
        else -> null
    }
}

/** Parser tollerante: i campi data arrivano come "yyyy-MM-dd" o timestamp ISO. */
fun parseDate(raw: String?): LocalDate? {
    if (raw.isNullOrBlank()) return null
    return try {
        // Keeping the first 10 characters reduces a timestamp to its date part as written, with no
        // zone conversion, so near midnight this can differ from the day shown by formatDateTime
        // in Rome time. Inputs in any other layout throw and become null.
        LocalDate.parse(raw.take(10))
    } catch (e: Throwable) {
        null
    }
}

/** "€ 23,63" — EUR con 2 decimali. */
fun formatEuro(value: Double?): String {
    if (value == null) return "—"
    // The Italian locale uses a dot for grouping and a comma for decimals: 1234.5 becomes "€
    // 1.234,50".
    return "€ " + String.format(Locale.ITALIAN, "%,.2f", value)
}

/** Urgenza di una scadenza: scaduta, entro 7 giorni, entro 30 giorni, altrimenti OK. */
fun urgencyOf(expiresAt: String?): Urgency {
    // A missing or unparsable expiry counts as OK, so it is never flagged as urgent.
    val date = parseDate(expiresAt) ?: return Urgency.OK
    // The count runs from today in the device's default zone to the expiry date, and is negative
    // once the date has passed.
    val days = ChronoUnit.DAYS.between(LocalDate.now(), date)
    // Thresholds traced: -1 gives OVERDUE; 0 (today) and 7 give CRITICAL; 8 and 30 give SOON; 31
    // gives OK.
    return when {
        days < 0 -> Urgency.OVERDUE
        days <= 7 -> Urgency.CRITICAL
        days <= 30 -> Urgency.SOON
        else -> Urgency.OK
    }
}

// ---- Modifier: clickable ----

fun Modifier.clickableText(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(enabled = enabled, onClick = onClick)

// ---- Capsule di stato ----

@Composable
fun StatusPill(text: String, color: Color) {
    // The background is the text colour at 12% alpha, so each pill's tint always matches its
    // label.
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), CircleShape)
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text(
            text = text.uppercase(Locale.ITALIAN),
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.3.sp
        )
    }
}

// ---- Card ----

@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // The same shape is used for the card and its 1dp border, so the outline follows the rounded
    // corners; elevation is 0, so the border alone marks the card's edge.
    val shape = RoundedCornerShape(Dim.radiusCard)
    val colors = CardDefaults.cardColors(containerColor = Brand.card)
    val elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    val base = modifier
        .fillMaxWidth()
        .border(1.dp, Brand.line, shape)

    // The Card overload with onClick makes the whole card clickable, while the branch without it
    // stays non-interactive; both apply the same padding to the content.
    if (onClick != null) {
        Card(
            onClick = onClick, modifier = base, shape = shape, colors = colors, elevation = elevation
        ) {
            Box(modifier = Modifier.padding(Dim.cardPad)) { content() }
        }
    } else {
        Card(
            modifier = base, shape = shape, colors = colors, elevation = elevation
        ) {
            Box(modifier = Modifier.padding(Dim.cardPad)) { content() }
        }
    }
}

// ---- Badge monogramma CT ----

@Composable
fun CtBadge(size: Int = 44) {
    // Corner radius and font size scale with size: the default 44 gives about 9.7dp corners and
    // 18.5sp text.
    Box(
        modifier = Modifier
            .size(size.dp)
            .background(Brand.navy, RoundedCornerShape((size * 0.22f).dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "CT",
            color = Brand.gold,
            fontSize = (size * 0.42f).sp,
            fontWeight = FontWeight.Black
        )
    }
}

// ---- Stati ----

@Composable
fun LoadingState(message: String = "Caricamento…") {
    // Like ErrorState and EmptyState, this fills the whole available space on the app background,
    // so it is meant to take the place of a screen's content.
    Column(
        modifier = Modifier.fillMaxSize().background(Brand.background).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator(color = Brand.navy)
        Text(message, modifier = Modifier.padding(top = 12.dp), color = Brand.subtle, fontSize = 15.sp)
    }
}

@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Brand.background).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The icon has no content description, so accessibility services skip it and read only the
        // message.
        Icon(Icons.Filled.WifiOff, null, modifier = Modifier.size(42.dp), tint = Brand.amber)
        Text(
            message, modifier = Modifier.padding(vertical = 14.dp),
            color = Brand.ink, fontSize = 15.sp, textAlign = TextAlign.Center
        )
        Button(
            onClick = onRetry,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Brand.navy, contentColor = Color.White
            )
        ) { Text("Riprova") }
    }
}

@Composable
fun EmptyState(message: String, icon: ImageVector = Icons.Filled.Inbox) {
    Column(
        modifier = Modifier.fillMaxSize().background(Brand.background).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            icon, null, modifier = Modifier.size(42.dp),
            tint = Brand.subtle.copy(alpha = 0.6f)
        )
        Text(
            message, modifier = Modifier.padding(top = 12.dp),
            color = Brand.subtle, fontSize = 15.sp, textAlign = TextAlign.Center
        )
    }
}

// ---- Campo di ricerca ----

@Composable
fun SearchField(value: String, onChange: (String) -> Unit, placeholder: String, padded: Boolean = true) {
    // Focus is held locally, updated by onFocusChanged on the text field and passed to FieldFrame
    // on each recomposition.
    var focused by remember { mutableStateOf(false) }
    // `padded = false` toglie il padding orizzontale quando il contenitore ha già il proprio.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = if (padded) 16.dp else 0.dp, vertical = 6.dp)) {
        FieldFrame(focused = focused) {
            Icon(Icons.Filled.Search, null, modifier = Modifier.size(18.dp), tint = Brand.subtle)
            Spacer(Modifier.width(8.dp))
            // weight needs FieldFrame's content to run in a Row or Column scope; here it gives the
            // text area the space left after the icon and spacer.
            Box(modifier = Modifier.weight(1f)) {
                // The placeholder sits under the text field in the same Box and shows only while
                // the value is empty; it stays visible on focus and disappears at the first typed
                // character.
                if (value.isEmpty()) {
                    Text(placeholder, color = Brand.subtle, fontSize = 15.sp, maxLines = 1)
                }
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focused = it.isFocused },
                    textStyle = TextStyle(color = Brand.ink, fontSize = 15.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(Brand.gold)
                )
            }
        }
    }
}

// ---- Riga di dettaglio (label ↔ valore) ----

@Composable
fun DetailRow(label: String, value: String, valueColor: Color = Brand.ink) {
    // With SpaceBetween, the label stays left and the value right-aligned after a 16dp gap; Top
    // alignment keeps a wrapped value level with the label's first line.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = Brand.subtle, fontSize = 15.sp)
        Text(
            value,
            modifier = Modifier.padding(start = 16.dp),
            color = valueColor, fontSize = 15.sp, fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End
        )
    }
}

// Data di scadenza colorata per urgenza; senza data, "—" in grigio.
@Composable
fun ExpiryRow(label: String, isoDate: String?) {
    // Only a null date gets the grey colour; a non-null string that fails to parse also shows "—"
    // but takes the colour of Urgency.OK, because urgencyOf treats it as OK.
    DetailRow(label, formatDate(isoDate), if (isoDate == null) Brand.subtle else urgencyOf(isoDate).color)
}

// ---- Intestazioni sezione ----

/** Titolo sezione grande (casing libero). */
@Composable
fun SectionHeader(title: String) {
    // Keeps the title's casing and spans the full width with no padding, unlike SectionTitle.
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth(),
        color = Brand.ink,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
fun SectionTitle(text: String) {
    // Uppercases with the Italian locale and adds its own 16dp side padding, so it suits being
    // placed directly in an unpadded list.
    Text(
        text = text.uppercase(Locale.ITALIAN),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = Brand.subtle,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp
    )
}

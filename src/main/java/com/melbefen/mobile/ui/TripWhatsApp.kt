/*
 * Turns a trip, its stops, client, vehicle and driver name into a WhatsApp text and a wa.me link.
 * The message builder appends lines in a fixed order: header, greeting, trip data, sorted stops,
 * notes and sign-off. It then joins them with newlines, and optional fields appear only when
 * present and not blank. The link builder returns null when the phone cannot be normalized.
 */
package com.melbefen.mobile.ui

import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.data.WaypointDto
import java.net.URLEncoder

/**
 * Maps waypoint type codes to the Italian headings shown for each stop; codes missing here fall
 * back to "Tappa".
 */
private val WA_WAYPOINT_LABELS = mapOf(
    "pickup" to "Carico",
    "delivery" to "Scarico",
    "rest_stop" to "Sosta",
    "refuel" to "Rifornimento",
    "overnight" to "Riposo notturno",
    "toll" to "Casello",
    "client_visit" to "Visita cliente",
    "port_embark" to "Imbarco porto",
    "port_disembark" to "Sbarco porto",
    "trailer_drop" to "STACCO RIMORCHIO (porto) - lascia qui il semirimorchio",
    "custom" to "Tappa"
)

/**
 * Costruisce il messaggio WhatsApp da inviare all'autista con TUTTI i dettagli
 * del viaggio. Funzione pura: nessun accesso a rete o UI.
 */
fun buildTripWhatsAppMessage(
    trip: TripDto,
    waypoints: List<WaypointDto>,
    client: ClientDto?,
    vehicle: VehicleDto?,
    driverFirstName: String?
): String {
    val lines = mutableListOf<String>()

    // Intestazione
    lines += "*Viaggio ${trip.tripNumber ?: ""}*".trim()
    trip.externalRef?.takeIf { it.isNotBlank() }?.let { lines += "Rif. cliente: $it" }
    lines += ""

    // Saluto
    if (!driverFirstName.isNullOrBlank()) {
        lines += "Ciao $driverFirstName,"
        lines += "ecco i dettagli del viaggio:"
    } else {
        lines += "Ecco i dettagli del viaggio:"
    }
    lines += ""

    // Dati viaggio
    client?.name?.takeIf { it != "—" }?.let { lines += "Cliente: $it" }
    vehicle?.plate?.takeIf { it.isNotBlank() }?.let { lines += "Mezzo: $it" }

    // Dates that format to "—" are treated as missing, so no Inizio or Fine line is written for
    // them.
    formatDateTime(trip.scheduledPickupAt).takeIf { it != "—" }
        ?.let { lines += "Inizio: $it" }
    formatDateTime(trip.scheduledDeliveryAt).takeIf { it != "—" }
        ?.let { lines += "Fine prevista: $it" }

    // Only non-blank parts and a positive weight are kept, joined by " - "; e.g. "Pallet", 1200
    // and no packaging give "Merce: Pallet - 1200 kg".
    val cargoParts = listOfNotNull(
        trip.cargoDescription?.takeIf { it.isNotBlank() },
        trip.cargoWeightKg?.takeIf { it > 0 }?.let { "${it} kg" },
        trip.cargoPackaging?.takeIf { it.isNotBlank() }
    )
    if (cargoParts.isNotEmpty()) lines += "Merce: ${cargoParts.joinToString(" - ")}"

    // Compared with true because the flag is nullable, so null counts as not ADR.
    if (trip.isAdr == true) {
        lines += "ATTENZIONE ADR" + (trip.adrClass?.let { " classe $it" } ?: "")
    }

    // Tappe previste
    val sorted = waypoints.sortedBy { it.sequence }
    if (sorted.isNotEmpty()) {
        lines += ""
        lines += "*Tappe del percorso*"
        sorted.forEachIndexed { index, wp ->
            val typeLabel = WA_WAYPOINT_LABELS[wp.waypointType] ?: "Tappa"
            val header = buildString {
                append("*${index + 1}. $typeLabel*")
                // The stop label is dropped when it repeats the type heading ignoring case, which
                // avoids headings like "Carico - carico".
                wp.label?.trim()?.takeIf { it.isNotBlank() && !it.equals(typeLabel, true) }
                    ?.let { append(" - $it") }
            }
            lines += header
            wp.address?.takeIf { it.isNotBlank() }?.let { lines += "   $it" }

            val arrival = formatDateTime(wp.plannedArrival).takeIf { it != "—" }
            val departure = formatDateTime(wp.plannedDeparture).takeIf { it != "—" }
            when {
                arrival != null && departure != null ->
                    lines += "   Arrivo: $arrival | Partenza: $departure"
                arrival != null -> lines += "   Arrivo: $arrival"
                departure != null -> lines += "   Partenza: $departure"
            }
            wp.trailerPlate?.trim()?.takeIf { it.isNotBlank() }
                ?.let { lines += "   Rimorchio: $it" }
            wp.notes?.trim()?.takeIf { it.isNotBlank() }
                ?.let { lines += "   Nota: $it" }
        }
    }

    trip.notes?.trim()?.takeIf { it.isNotBlank() }?.let {
        lines += ""
        lines += "Note: $it"
    }

    lines += ""
    lines += "Buon viaggio!"

    return lines.joinToString("\n")
}

/**
 * Normalizza un numero verso il formato atteso da wa.me (solo cifre con
 * prefisso internazionale). Assume Italia (+39) quando manca un prefisso.
 */
fun normalizePhoneForWhatsApp(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    // Only digits are kept, so "+39 333-1234567" becomes "393331234567"; fewer than six digits are
    // rejected.
    var digits = raw.filter { it.isDigit() }
    if (digits.length < 6) return null
    // A leading 00 is stripped, so 0039… keeps 39…, and a 39 start is kept only from 11 digits;
    // "3331234567" becomes "393331234567".
    digits = when {
        digits.startsWith("0039") -> digits.substring(2)
        digits.startsWith("00") -> digits.substring(2)
        digits.startsWith("39") && digits.length >= 11 -> digits
        else -> "39" + digits
    }
    return digits
}

/** URL wa.me precompilato con il messaggio. */
fun buildWhatsAppUrl(phone: String?, message: String): String? {
    val e164 = normalizePhoneForWhatsApp(phone) ?: return null
    // URLEncoder writes spaces as "+", which become %20; a literal plus is already %2B and stays
    // untouched.
    val encoded = URLEncoder.encode(message, "UTF-8").replace("+", "%20")
    return "https://wa.me/$e164?text=$encoded"
}

/**
 * Blank names give null, which makes the message use the generic greeting.
 */
fun driverFirstName(driver: DriverDto?): String? =
    driver?.firstName?.takeIf { it.isNotBlank() }

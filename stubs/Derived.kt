// Stands in for the backend's computed answers, each worked out from the stored records:
// expirations, the vehicle bundle, route and costs, tank levels, the excise period and declaration,
// pallet statements, invoice lists, uploads, import and export. Plain stand-ins, where no real
// service can be had: the assistant (replies from the message and the stored data, and proposes a
// creation that execute carries out), transcription (text from the upload), speech (a tone), the
// mailbox (tokens issued here).
package com.melbefen.stubs

import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

private val VEHICLE_DATES = mapOf("revisionExpiresAt" to "revisione", "bolloPaidUntil" to "bollo",
    "tachographCheckExpiresAt" to "tachigrafo", "atpExpiresAt" to "atp", "adrCertificateExpiresAt" to "adr_certificate",
    "extinguisherExpiresAt" to "estintori")
private val DRIVER_DATES = mapOf("drivingLicenseExpiresAt" to "patente", "cqcExpiresAt" to "cqc", "adrExpiresAt" to "adr_autista",
    "medicalExamExpiresAt" to "visita_medica", "tachoCardExpiresAt" to "carta_tachigrafo", "idDocumentExpiresAt" to "documento_identita")

fun Call.expirations(): List<JsonObject> {
    fun exp(scope: String, ownerId: String?, type: String, date: String?) = date?.take(10)?.let {
        obj("id" to "exp-${ownerId ?: ws.id}-$type", "scope" to scope, "vehicleId" to ownerId.takeIf { scope == "vehicle" },
            "driverId" to ownerId.takeIf { scope == "driver" }, "expirationType" to type, "expiresAt" to it, "status" to "open")
    }
    val vehicles = ws.all("vehicles").flatMap { v -> VEHICLE_DATES.map { (f, t) -> exp("vehicle", v.str("id"), t, v.str(f)) } }
    val policies = ws.all("insurances").map { exp("vehicle", it.str("vehicleId"), it.str("insuranceType") ?: "rca", it.str("expiresAt")) } +
        ws.all("equipments").map { exp("vehicle", it.str("vehicleId"), "equipment:${it.str("equipmentType")}", it.str("expiresAt")) }
    val drivers = ws.all("drivers").flatMap { d -> DRIVER_DATES.map { (f, t) -> exp("driver", d.str("id"), t, d.str(f)) } }
    val company = (ws.info["expirations"] as? JsonArray).orEmpty().map { it.jsonObject.let { e -> exp("organization", null, e.str("expirationType")!!, e.str("expiresAt")) } }
    return (vehicles + policies + drivers + company).filterNotNull().sortedBy { it.str("expiresAt") }
}

fun Call.vehicleBundle(v: JsonObject): JsonObject {
    fun of(kind: String, key: String = "vehicleId") = ws.all(kind).filter { it.str(key) == v.str("id") }
    return obj(
        "maintenanceLogs" to of("maintenance").map { view("maintenance", it) }.sortedByDescending { it.str("interventionDate") },
        "insurances" to of("insurances"), "equipments" to of("equipments"),
        "cashMovements" to of("cash-movements", "relatedVehicleId").map { it.with("tripNumber" to ws.get("trips", it.str("relatedTripId"))?.get("tripNumber")) },
        "workshops" to ws.all("vendors").filter { it.str("vendorType") == "officina" }.map {
            obj("id" to it["id"], "name" to (it["name"] ?: it["legalName"]), "vendorType" to it["vendorType"]) },
    )
}

// ---------- route ----------

private fun km(a: JsonObject, b: JsonObject): Double {
    val r = Math.toRadians(1.0)
    val h = sin((b.num("lat")!! - a.num("lat")!!) * r / 2).pow(2) +
        cos(a.num("lat")!! * r) * cos(b.num("lat")!! * r) * sin((b.num("lng")!! - a.num("lng")!!) * r / 2).pow(2)
    return 2 * 6371 * asin(sqrt(h))
}

private fun minutes(km: Double) = (km / (DEFAULT_SPEED_KMH) * 60).roundToInt()
private const val DEFAULT_SPEED_KMH = 70.0

/** The trip's waypoints that have coordinates, in order, back to the first one for a round trip. */
private fun Call.stops(trip: JsonObject): List<JsonObject> {
    val pts = ws.all("waypoints").filter { it.str("tripId") == trip.str("id") && it.num("lat") != null && it.num("lng") != null }
        .sortedBy { it.num("sequence") ?: 0.0 }
    return if (trip.str("roundTrip") == "true" && pts.size > 1) pts + pts[0] else pts
}

fun Call.calculateRoute(trip: JsonObject): JsonObject {
    val pts = stops(trip)
    if (pts.size < 2) throw HttpError(422, "Servono almeno due tappe con coordinate per calcolare il percorso.")
    pts.zipWithNext().forEach { (a, b) ->
        if (b !== pts[0]) patch("waypoints", b.str("id"), obj("distanceFromPreviousKm" to round2(km(a, b)), "durationFromPreviousMinutes" to minutes(km(a, b))))
    }
    val dist = round2(pts.zipWithNext().sumOf { (a, b) -> km(a, b) })
    val mins = minutes(dist)
    val liters = round2(dist * (ws.get("vehicles", trip.str("vehicleId"))?.num("fuelConsumptionL100km") ?: stub.defaults.num("fuelConsumptionL100km")!!) / 100)
    val fuel = round2(liters * ((ws.info["displayPrefs"] as? JsonObject)?.num("fuelPriceEurPerLiter") ?: stub.defaults.num("fuelPriceEurPerLiter")!!))
    val driver = round2(mins / 60.0 * (ws.get("drivers", trip.str("primaryDriverId"))?.num("hourlyCost") ?: stub.defaults.num("driverHourlyCost")!!))
    patch("trips", trip.str("id"), obj("totalDistanceKm" to dist, "totalDurationMinutes" to mins, "estimatedFuelCostEur" to fuel,
        "estimatedDriverCostEur" to driver, "estimatedTotalCostEur" to round2(fuel + driver)))
    return obj("distanceKm" to dist, "durationMinutes" to mins, "fuelLiters" to liters, "fuelCostEur" to fuel,
        "driverCostEur" to driver, "totalCostEur" to round2(fuel + driver))
}

fun Call.routeGeometry(trip: JsonObject): JsonObject {
    val pts = stops(trip)
    val dist = round2(pts.zipWithNext().sumOf { (a, b) -> km(a, b) })
    return obj("geometry" to if (pts.size < 2) null else obj("type" to "LineString", "coordinates" to pts.map { listOf(it.num("lng"), it.num("lat")) }),
        "distanceKm" to dist, "durationMinutes" to minutes(dist))
}

// ---------- files ----------

fun Call.upload(part: String, entityType: String?, entityId: String?, period: String?): JsonObject {
    val file = req.parts[part] ?: throw HttpError(400, "File mancante")
    val rec = create("attachments", obj("fileName" to file.fileName, "mimeType" to (file.type ?: "application/octet-stream"),
        "sizeBytes" to file.bytes.size, "period" to period, "entityType" to entityType, "entityId" to entityId))
    stub.files[rec.str("id")!!] = file.bytes
    return rec
}

fun Call.unloadDdt(): JsonObject {
    ws.find("ddts", p["id"])
    val photo = upload("file", "ddt", p["id"], null)
    val url = "${stub.baseUrl}api/attachments/${photo.str("id")}/download"
    val ddt = patch("ddts", p["id"], obj("status" to "delivered", "unloadedAt" to now(), "unloadNote" to req.text("note"), "unloadPhotoUrl" to url))
    return obj("success" to true, "unloadPhotoUrl" to url, "status" to ddt["status"])
}

fun Call.sendMandate(m: JsonObject): JsonObject {
    val vendor = ws.get("vendors", m.str("vendorId"))
    val to = vendor?.str("pec") ?: vendor?.str("email") ?: throw HttpError(422, "Il vettore non ha un indirizzo email.")
    patch("mandates", m.str("id"), obj("sentAt" to now(), "sentTo" to to))
    return obj("success" to true, "to" to to)
}

// ---------- fuel ----------

private fun Call.tankMoves(tankId: String?) = ws.all("tank-movements").filter { it.str("tankId") == tankId }
    .sortedWith(compareBy({ it.str("movementDate") }, { it.str("createdAt") }))

private fun signedLiters(m: JsonObject) = (m.num("liters") ?: 0.0) * if (m.str("movementType") == "withdrawal") -1 else 1

fun Call.tankLevel(tankId: String) = round2(tankMoves(tankId).sumOf { signedLiters(it) })

fun Call.tankView(t: JsonObject): JsonObject {
    val fills = tankMoves(t.str("id")).filter { it.str("movementType") == "fill" && it.num("amountEur") != null }
    val liters = fills.sumOf { it.num("liters") ?: 0.0 }
    return t.with("currentLiters" to tankLevel(t.str("id")!!),
        "avgCostPerLiter" to if (liters > 0) Math.round(fills.sumOf { it.num("amountEur")!! } / liters * 1000) / 1000.0 else null)
}

fun Call.tankMovements(t: JsonObject): JsonObject {
    var level = 0.0
    val moves = tankMoves(t.str("id")).map { level += signedLiters(it); it.with("balanceAfter" to round2(level)) }
    fun of(type: String) = moves.filter { it.str("movementType") == type }
    return obj("report" to obj("fillsCount" to of("fill").size, "withdrawalsCount" to of("withdrawal").size, "adjustsCount" to of("adjust").size,
        "totalIn" to of("fill").sumOf { it.num("liters")!! }, "totalOut" to of("withdrawal").sumOf { it.num("liters")!! },
        "totalFillCost" to round2(of("fill").sumOf { it.num("amountEur") ?: 0.0 }), "movementsCount" to moves.size),
        "movements" to moves.reversed())
}

fun Call.fillTank(t: JsonObject): JsonObject {
    val liters = body.num("liters") ?: throw HttpError(422, "Indica i litri.")
    val amount = body.num("amountEur") ?: body.num("pricePerLiter")?.let { round2(it * liters) }
    create("tank-movements", obj("tankId" to t["id"], "movementType" to "fill", "liters" to liters, "pricePerLiter" to body["pricePerLiter"],
        "amountEur" to amount, "movementDate" to (body.str("date") ?: body.str("movementDate") ?: today()), "notes" to body["notes"]))
    return obj("success" to true, "balanceAfter" to tankLevel(t.str("id")!!))
}

fun Call.createFuelLog(): JsonObject {
    val log = create("fuel-logs")
    val tank = ws.get("fuel-tanks", log.str("tankId"))
    val alert = tank?.let { tankLevel(it.str("id")!!) }?.takeIf { lvl -> tank.num("alertThresholdLiters")?.let { lvl <= it } == true }
    return obj("success" to true, "id" to log["id"], "lowTankAlert" to alert?.let { obj("tankName" to tank["name"], "balanceAfter" to it) })
}

// ---------- excise ----------

fun Call.accisePeriod(year: Int, quarter: Int): JsonObject {
    val start = LocalDate.of(year, quarter * 3 - 2, 1)
    val end = start.plusMonths(3).minusDays(1)
    val trimester = "$year-Q$quarter"
    val rate = stub.defaults.num("acciseRebateEurPerLiter")!!
    val logs = ws.all("fuel-logs").filter { it.str("refuelDate")?.take(10)?.let { d -> d >= start.toString() && d <= end.toString() } == true }
    val vehicles = logs.groupBy { it.str("vehicleId") }.map { (vid, list) ->
        val v = ws.get("vehicles", vid)
        val liters = round2(list.sumOf { it.num("liters") ?: 0.0 })
        val mtt = v?.num("grossWeightKg")?.toInt() ?: 0
        val euro = v?.str("euroClass")?.filter { it.isDigit() }?.toIntOrNull() ?: 0
        val reason = if (mtt < 7500) "Massa inferiore a 7,5 t" else if (euro < 5) "Classe inferiore a Euro 5" else null
        val eligible = if (reason == null) liters else 0.0
        obj("plate" to v?.get("plate"), "vehicleId" to vid, "euroClass" to v?.get("euroClass"), "mttKg" to mtt, "liters" to liters,
            "eligibleLiters" to eligible, "ineligibleLiters" to round2(liters - eligible), "rebatePercentage" to if (reason == null) 100.0 else 0.0,
            "rebateAmountEur" to round2(eligible * rate), "ineligibilityReason" to reason)
    }
    val decl = ws.all("accise-declarations").firstOrNull { it.str("trimester") == trimester }
    return obj("period" to trimester, "periodStart" to start.toString(), "periodEnd" to end.toString(),
        "deadline" to start.plusMonths(4).minusDays(1).toString(), "vehicles" to vehicles,
        "totalLiters" to round2(vehicles.sumOf { it.num("liters")!! }), "totalRebateAmount" to round2(vehicles.sumOf { it.num("rebateAmountEur")!! }),
        "numMovements" to logs.size, "fuelCardImports" to ws.all("fuel-card-imports").filter { it.str("trimester") == trimester },
        "existingDeclaration" to decl?.let { obj("id" to it["id"], "declarationNumber" to it["declarationNumber"], "status" to it["status"],
            "totalRebateAmountEur" to it["totalRebateAmountEur"]) })
}

fun Call.generateDeclaration(): JsonObject {
    val t = body.str("trimester") ?: body.str("period") ?: "${body.str("year")}-Q${body.str("quarter")?.filter { it.isDigit() }}"
    val period = accisePeriod(t.substringBefore('-').toInt(), t.substringAfter("Q").toInt())
    if (period["existingDeclaration"] is JsonObject) throw HttpError(409, "Esiste già una dichiarazione per il trimestre $t.")
    val decl = create("accise-declarations", obj("trimester" to t, "status" to "draft", "declarerLegalName" to ws.info["legalName"],
        "declarerVatNumber" to ws.info["vatNumber"], "declarerTaxCode" to ws.info["taxCode"], "declarerAddress" to ws.info["address"],
        "totalLiters" to period["totalLiters"], "totalRebateAmountEur" to period["totalRebateAmount"], "declarationDate" to today(),
        "fuelCardImportIds" to (period["fuelCardImports"] as JsonArray).map { it.jsonObject["id"] }))
    return obj("success" to true, "id" to decl["id"], "declaration" to decl)
}

// ---------- warehouse, pallets, invoices ----------

fun Call.seedCategories(): JsonObject {
    val have = ws.all("warehouse-categories").map { it.str("name")?.lowercase() }.toSet()
    val missing = stub.defaults["warehouseCategories"]!! .let { it as JsonArray }.map { it.jsonObject }.filter { it.str("name")!!.lowercase() !in have }
    missing.forEach { create("warehouse-categories", it) }
    return obj("success" to true, "created" to missing.size)
}

fun Call.palletStatement(): Reply {
    val cp = q("counterpartyId")
    val name = (ws.get("clients", cp) ?: ws.get("vendors", cp))?.let { it.str("displayName") ?: it.str("legalName") ?: it.str("name") } ?: cp
    var balance = 0
    val moves = ws.all("pallets").filter { it.str("counterpartyId") == cp }.sortedBy { it.str("date") }.mapNotNull { m ->
        balance += m.num("delta")?.toInt() ?: 0
        val d = m.str("date").orEmpty()
        "$d  ${m.str("kind")}  ${m.str("palletType").orEmpty()}  ${m.str("delta")}  saldo $balance  ${m.str("note").orEmpty()}"
            .takeIf { (q("from") == null || d >= q("from")!!) && (q("to") == null || d <= q("to")!!) }
    }
    return pdfReply("Estratto conto bancali: $name", moves + listOf("", "Saldo: $balance"))
}

fun Call.invoiceList(): JsonObject {
    val received = q("section") == "ricevute"
    val status = q("status")
    val page = q("page")?.toIntOrNull() ?: 0
    val rows = filter(ws.all(if (received) "received-invoices" else "invoices"), req.query - "status")
        .filter { r -> q("year")?.let { r.str("issueDate")?.startsWith(it) } != false }
        .filter { r -> status == null || r.str("sdiStatus") == status || r.str("paymentStatus") == status }
        .sortedByDescending { it.str("issueDate") }
        .map { r ->
            if (received) r else {
                val credited = ws.all("invoices").filter { it.str("relatedInvoiceId") == r.str("id") }.sumOf { it.num("totalAmount") ?: 0.0 }
                r.with("clientName" to (r["recipientSnapshot"] as? JsonObject)?.get("legalName"), "credited" to credited,
                    "residuo" to if (r.str("paymentStatus") == "paid") 0.0 else round2((r.num("totalAmount") ?: 0.0) - credited))
            }
        }
    return obj("rows" to rows.drop(page * 25).take(25), "total" to rows.size, "pageSize" to 25)
}

private val SDI_NEXT = mapOf("inviata" to "consegnata")

fun Call.syncInvoice(inv: JsonObject): JsonObject {
    val next = SDI_NEXT[inv.str("sdiStatus")]
    if (next != null) patch("invoices", inv.str("id"), obj("sdiStatus" to next, "sdiStatusAt" to now()))
    return obj("status" to (next ?: inv.str("sdiStatus")), "changed" to (next != null))
}

// ---------- import ----------

fun Call.importExtract(): JsonObject {
    val name = body.str("fileName").orEmpty()
    if (!name.endsWith(".csv", true) && body.str("mimeType")?.startsWith("text/") != true)
        throw HttpError(422, "Formato non supportato: carica un file CSV.")
    val text = String(Base64.getDecoder().decode(body.str("dataBase64").orEmpty()))
    return obj("entity" to body["entity"], "records" to parseCsv(text), "credits" to obj("charged" to 0, "metered" to false))
}

private val NATURAL_KEYS = listOf("id", "vatNumber", "plate", "taxCode", "email", "legalName", "name")

fun Call.importApply(): JsonObject {
    val kind = kind(body.str("entity").orEmpty())
    var created = 0; var updated = 0; var skipped = 0
    (body["records"] as? JsonArray).orEmpty().map { it.jsonObject }.forEach { r ->
        val key = NATURAL_KEYS.firstOrNull { r.str(it) != null }
        val existing = key?.let { k -> ws.all(kind).firstOrNull { it.str(k) == r.str(k) } }
        when {
            r.isEmpty() -> skipped++
            existing == null -> create(kind, r).also { created++ }
            body.str("mode") == "create" -> skipped++
            else -> patch(kind, existing.str("id"), r).also { updated++ }
        }
    }
    return obj("success" to true, "created" to created, "updated" to updated, "skipped" to skipped, "errors" to emptyList<String>())
}

// ---------- assistant (plain stand-in) ----------

/** Words the assistant knows: stem to (kind, name field, plural). */
private val SUBJECTS = listOf(
    Triple("client", "clients", "legalName"), Triple("fornitor", "vendors", "name"), Triple("autist", "drivers", "firstName"),
    Triple("mezz", "vehicles", "plate"), Triple("veicol", "vehicles", "plate"), Triple("magazzin", "warehouses", "name"),
    Triple("viagg", "trips", "tripNumber"),
)
private val LABELS = mapOf("clients" to "clienti", "vendors" to "fornitori", "drivers" to "autisti", "vehicles" to "mezzi",
    "warehouses" to "magazzini", "trips" to "viaggi")

private fun Call.say(role: String, content: String) {
    val last = ws.all("assistant-messages").lastOrNull()?.str("at")?.let { Instant.parse(it) } ?: Instant.EPOCH
    create("assistant-messages", obj("role" to role, "content" to content, "userId" to user["id"],
        "at" to maxOf(Instant.now(), last.plusNanos(1000)).toString()))
}

private fun Call.assistantPrefs() = (user["assistant"] as? JsonObject) ?: obj()

fun Call.chat(): JsonObject {
    val text = body.str("message").orEmpty().trim()
    say("user", text)
    val balance = (ws.info.num("assistantCredits") ?: 0.0).toInt() - 1
    if (balance < 0) throw HttpError(402, "Crediti dell'assistente esauriti.")
    ws.info = ws.info.with("assistantCredits" to balance)
    val subject = SUBJECTS.firstOrNull { text.contains(it.first, ignoreCase = true) }
    var pending: JsonObject? = null
    val reply = if (subject != null && Regex("(?i)\\b(crea|aggiungi|nuov[oa])\\b").containsMatchIn(text) && subject.second != "trips") {
        val name = Regex("(?i)${subject.first}\\w*\\s+(.*)").find(text)?.groupValues?.get(1)
            ?.replace(Regex("(?i)^(chiamat[oa]|di nome|:)\\s*"), "")?.trim(' ', '"', '.')
        when {
            name.isNullOrBlank() -> "Come si chiama il nuovo elemento da creare?"
            assistantPrefs().str("actionsEnabled") == "false" -> "Le azioni dell'assistente sono disattivate nelle impostazioni."
            else -> {
                pending = create("assistant-actions", obj("kind" to subject.second, "field" to subject.third, "name" to name, "status" to "pending",
                    "summary" to "Creare in ${LABELS[subject.second]}: $name"))
                "Posso creare \"$name\" in ${LABELS[subject.second]}. Confermi?"
            }
        }
    } else if (subject != null) {
        val recs = ws.all(subject.second)
        "Hai ${recs.size} ${LABELS[subject.second]}" + recs.mapNotNull { it.str(subject.third) }.take(5).joinToString("; ", ": ").takeIf { recs.isNotEmpty() }.orEmpty()
    } else {
        "In ${ws.info.str("name")} ci sono " + LABELS.entries.joinToString(", ") { (k, label) -> "${ws.all(k).size} $label" } + "."
    }
    say("assistant", reply)
    return obj("reply" to reply, "pendingAction" to pending?.let { obj("id" to it["id"], "summary" to it["summary"]) },
        "credits" to obj("charged" to 1, "balance" to balance, "metered" to true))
}

fun Call.executeAction(): JsonObject {
    val a = ws.find("assistant-actions", body.str("pendingId"))
    if (a.str("status") != "pending") throw HttpError(409, "Azione già eseguita.")
    val name = a.str("name")!!
    val fields = if (a.str("field") == "firstName") obj("firstName" to name.substringBefore(' '), "lastName" to name.substringAfter(' ', ""))
        else obj(a.str("field")!! to name)
    create(a.str("kind")!!, fields)
    patch("assistant-actions", a.str("id"), obj("status" to "done"))
    val msg = "Fatto: creato \"$name\" in ${LABELS[a.str("kind")]}."
    say("assistant", msg)
    return obj("ok" to true, "message" to msg)
}

fun Call.messages(): JsonObject = obj("messages" to ws.all("assistant-messages")
    .filter { m -> m.str("userId") == user.str("id") && q("after")?.let { m.str("at")!! > it } != false }, "now" to now())

fun Call.assistantSettings(): JsonObject {
    val mine = stub.userWorkspaces(user)
    return obj("workspaces" to mine.map { obj("id" to it.id, "name" to it.info["name"]) },
        "allowedWorkspaceIds" to (assistantPrefs()["allowedWorkspaceIds"] ?: mine.map { it.id }),
        "actionsEnabled" to (assistantPrefs().str("actionsEnabled") != "false"), "activeWorkspaceId" to ws.id)
}

fun Call.saveAssistantSettings(): JsonObject {
    val mine = stub.userWorkspaces(user).map { it.id }
    val allowed = (body["allowedWorkspaceIds"] as? JsonArray)?.mapNotNull { it.str() }?.filter { it in mine } ?: mine
    stub.accounts[user.str("id")!!] = user.with("assistant" to JsonObject(assistantPrefs() + body).with("allowedWorkspaceIds" to allowed))
    return obj("ok" to true, "allowedWorkspaceIds" to allowed)
}

/** Text uploads are read back as spoken; anything else is described by name and length. */
fun transcribe(audio: Part): String {
    val text = String(audio.bytes)
    return if (text.isNotBlank() && text.all { !it.isISOControl() || it.isWhitespace() }) text.trim()
    else "Nota vocale ${audio.fileName ?: ""} di ${audio.bytes.size} byte".replace("  ", " ")
}

// ---------- mailbox (plain stand-in) ----------

fun Call.mailSession(): Reply {
    if (!can("mail:read")) throw HttpError(403, "Nessun accesso alla Posta.")
    val box = ws.info["mailbox"] as? JsonObject ?: throw HttpError(409, "Casella non attivata.")
    return jsonReply(obj("accessToken" to UUID.randomUUID().toString(), "refreshToken" to UUID.randomUUID().toString(), "email" to box["email"]))
}

fun Call.provisionMailbox(): JsonObject {
    if (!can("mail:write")) throw HttpError(403, "Non puoi attivare la Posta.")
    (ws.info["mailbox"] as? JsonObject)?.let { return obj("success" to true, "email" to it["email"], "state" to "active", "connected" to true) }
    val slug = (body.str("ragioneSociale") ?: ws.info.str("name")!!).lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    ws.info = ws.info.with("mailbox" to obj("email" to "info@$slug.mail.example", "createdAt" to now()))
    return obj("success" to true, "email" to "info@$slug.mail.example", "state" to "active", "created" to true, "connected" to true)
}

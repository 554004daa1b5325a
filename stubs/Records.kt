// Stands in for the backend's record endpoints (data/CrmApi.kt): one generic store per workspace
// (create with a new id and the server-owned fields, list with filters and paging, patch merges,
// delete removes, unknown id 404) and the table of routes, most of them generic over the kinds.
package com.melbefen.stubs

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

/** Record kinds by path segment, with the key a save answer also wraps the record in. */
val KINDS = mapOf(
    "trips" to "trip", "vehicles" to "vehicle", "clients" to "client", "drivers" to "driver", "vendors" to "vendor",
    "employees" to "employee", "cash-movements" to "movement", "ddts" to "ddt", "mandates" to "mandate",
    "rentals" to "rental", "fuel-tanks" to "tank", "fuel-logs" to "log", "warehouses" to "warehouse",
    "warehouse-items" to "item", "warehouse-categories" to "category", "pallets" to "movement",
    "signature-requests" to "request", "invoices" to "invoice", "received-invoices" to "invoice",
    "waypoints" to "waypoint", "maintenance" to "log", "warehouse-movements" to "movement",
)

/** Records kept under a parent: "parent/sub" to (kind, parent key, list key). */
val NESTED = mapOf(
    "trips/waypoints" to Triple("waypoints", "tripId", "waypoints"),
    "vehicles/maintenance" to Triple("maintenance", "vehicleId", "logs"),
    "warehouse-items/movements" to Triple("warehouse-movements", "itemId", "movements"),
)

/** Kinds listed at GET api/{kind}, with the key of their list. */
val LIST_KEYS = mapOf(
    "employees" to "employees", "signature-requests" to "items", "warehouse-categories" to "categories",
    "attachments" to "items", "rentals" to "rentals", "ddts" to "items", "fuel-tanks" to "tanks",
)

/** Numbers the server gives: kind to (field, prefix). */
val NUMBERS = mapOf(
    "trips" to ("tripNumber" to "V"), "ddts" to ("ddtNumber" to "DDT"), "mandates" to ("number" to "MT"),
    "rentals" to ("contractNumber" to "NOL"), "accise-declarations" to ("declarationNumber" to "ACC"),
)

private val QUERY_FIELDS = mapOf("role_type" to "roleType", "branch" to "branchOffice", "recStatus" to "managementStatus")
private val NOT_FILTERS = setOf("page", "page_size", "limit", "format", "download", "preview", "section", "year", "after")

fun Call.kind(name: String = p["kind"]!!): String = name.takeIf { it in KINDS } ?: throw HttpError(404, "Risorsa sconosciuta: $name")

fun Call.number(prefix: String): String {
    val n = (ws.seq[prefix] ?: 0) + 1
    ws.seq[prefix] = n
    return "$prefix-${LocalDate.now().year}-${"%04d".format(n)}"
}

fun Call.create(kind: String, input: JsonObject = body, vararg extra: Pair<String, Any?>): JsonObject {
    var rec = input.with(*extra).with("id" to stub.newId(kind), "createdAt" to now())
    NUMBERS[kind]?.let { (field, prefix) -> if (rec.str(field) == null) rec = rec.with(field to number(prefix)) }
    rec = ws.put(kind, prepare(kind, rec, null))
    after(kind, rec, null)
    return rec
}

fun Call.patch(kind: String, id: String?, input: JsonObject = body): JsonObject {
    val old = ws.find(kind, id)
    val rec = ws.put(kind, prepare(kind, JsonObject(old + input).with("id" to old["id"], "updatedAt" to now()), old))
    after(kind, rec, old)
    return rec
}

fun Call.delete(kind: String, id: String?): JsonObject {
    val old = ws.remove(kind, id)
    after(kind, null, old)
    return obj("success" to true)
}

/** A save answer: the record itself, success, and the record again under the kind's key. */
fun Call.saved(kind: String, rec: JsonObject): JsonObject {
    val answer = rec.with("success" to true, KINDS[kind]!! to rec)
    if (kind != "trips") return answer
    return answer.with("numberDuplicate" to ws.all("trips").any { it["id"] != rec["id"] && it.str("tripNumber") == rec.str("tripNumber") })
}

/** Query filters: q searches every value; any other parameter must equal the field it names. */
fun Call.filter(recs: List<JsonObject>, query: Map<String, String> = req.query): List<JsonObject> = query.filterKeys { it !in NOT_FILTERS }.entries
    .fold(recs) { acc, (k, v) ->
        if (k == "q") acc.filter { r -> r.values.any { it.str()?.contains(v, ignoreCase = true) == true } }
        else acc.filter { it.str(QUERY_FIELDS[k] ?: k) == v }
    }

/** Server-owned fields derived from the input before a record is stored. */
private fun Call.prepare(kind: String, rec: JsonObject, old: JsonObject?): JsonObject = when (kind) {
    "pallets" -> {
        val q = rec.num("quantity")?.toInt() ?: 0
        rec.with("delta" to if (rec.str("kind") in setOf("ritiro", "trasferimento")) -q else q)
    }
    "waypoints" -> if (rec["sequence"] == null) rec.with("sequence" to ws.all(kind).count { it["tripId"] == rec["tripId"] } + 1) else rec
    "signature-requests" -> if (old == null) rec.with("status" to "sent", "sentAt" to now(),
        "expiresAt" to LocalDate.now().plusDays(30).toString()) else rec
    "fuel-tanks" -> JsonObject(rec - "currentLiters")
    else -> rec
}

/** Effects of a write on other records (tank movements, item stock, transfers). */
private fun Call.after(kind: String, rec: JsonObject?, old: JsonObject?) {
    when (kind) {
        "fuel-tanks" -> if (rec != null) body.num("currentLiters")?.let { want ->
            val delta = want - tankLevel(rec.str("id")!!)
            if (delta != 0.0) create("tank-movements", obj("tankId" to rec["id"], "movementType" to "adjust",
                "liters" to delta, "movementDate" to today(), "notes" to "Rettifica giacenza"))
        }
        "fuel-logs" -> if (rec != null && old == null) rec.str("tankId")?.let { tankId ->
            ws.find("fuel-tanks", tankId)
            create("tank-movements", obj("tankId" to tankId, "movementType" to "withdrawal", "liters" to rec.num("liters"),
                "movementDate" to (rec.str("refuelDate") ?: today()), "fuelLogId" to rec["id"],
                "vehiclePlate" to ws.get("vehicles", rec.str("vehicleId"))?.str("plate"),
                "driverName" to ws.get("drivers", rec.str("driverId"))?.let { "${it.str("firstName").orEmpty()} ${it.str("lastName").orEmpty()}".trim() }))
        } else if (rec == null) ws.all("tank-movements").filter { it["fuelLogId"] == old!!["id"] }.forEach { ws.remove("tank-movements", it.str("id")) }
        "warehouse-movements" -> {
            val m = rec ?: old!!
            val sign = (if (m.str("type") == "carico") 1 else -1) * (if (rec == null) -1 else 1)
            val item = ws.find("warehouse-items", m.str("itemId"))
            ws.put("warehouse-items", item.with("quantity" to (item.num("quantity") ?: 0.0) + sign * (m.num("quantity") ?: 0.0)))
        }
        "pallets" -> if (rec != null && old == null && rec.str("kind") == "trasferimento") rec.str("toCounterpartyId")?.let { to ->
            create("pallets", obj("kind" to "consegna", "counterpartyType" to rec["toCounterpartyType"], "counterpartyId" to to,
                "quantity" to rec["quantity"], "palletType" to rec["palletType"], "date" to rec["date"], "note" to rec["note"]))
        }
    }
}

/** How a record is shown in a list, with the related names the app reads beside it. */
fun Call.view(kind: String, r: JsonObject): JsonObject = when (kind) {
    "ddts" -> obj("ddt" to r, "client" to ws.get("clients", r.str("clientId"))?.let { obj("id" to it["id"], "legalName" to it["legalName"]) })
    "rentals" -> ws.get("vehicles", r.str("vehicleId")).let { v ->
        val c = ws.get("clients", r.str("clientId"))
        obj("rental" to r, "vehiclePlate" to v?.get("plate"), "vehicleBrand" to v?.get("brand"), "vehicleModel" to v?.get("model"),
            "clientName" to c?.get("legalName"), "clientDisplayName" to c?.get("displayName"))
    }
    "fuel-tanks" -> tankView(r)
    "maintenance" -> r.with("workshopVendorName" to ws.get("vendors", r.str("workshopVendorId"))?.get("name"))
    "warehouse-movements" -> r.with("vehiclePlate" to ws.get("vehicles", r.str("vehicleId"))?.get("plate"),
        "tripNumber" to ws.get("trips", r.str("tripId"))?.get("tripNumber"))
    else -> r
}

fun Call.listPage(kind: String): JsonObject {
    val all = filter(if (kind == "expirations") expirations() else ws.all(kind(kind)))
    val page = q("page")?.toIntOrNull() ?: 1
    val size = q("page_size")?.toIntOrNull() ?: 200
    return obj("items" to all.drop((page - 1) * size).take(size), "page" to page, "pageSize" to size, "total" to all.size)
}

fun Call.can(permission: String): Boolean {
    val all = (user["permissions"] as? kotlinx.serialization.json.JsonArray).orEmpty().map { it.str() }
    return all.contains("*") || permission in all || "${permission.substringBefore(':')}:*" in all
}

private val ok = obj("success" to true)
private fun Call.id() = p["id"]

val routes: List<Pair<String, Call.() -> Any?>> = listOf(
    // --- session, user, workspace ---
    "GET api/auth/get-session" to { stub.session(user, token) },
    "POST api/auth/sign-out" to { stub.signOut(token); ok },
    "GET api/users/me/permissions" to { obj("permissions" to user["permissions"], "extraPermissions" to user["extraPermissions"],
        "deniedPermissions" to user["deniedPermissions"]) },
    "GET api/users/me/workspaces" to { workspacesAnswer() },
    "PATCH api/users/me" to { stub.accounts[user.str("id")!!] = user.with("name" to body.str("name")); ok },
    "PATCH api/workspaces/current" to { ws.info = ws.info.with("name" to body.str("name")); ok },
    "GET api/workspaces/current/display-prefs" to { ws.info["displayPrefs"] ?: obj() },
    "PATCH api/workspaces/current/display-prefs" to {
        ws.info = ws.info.with("displayPrefs" to JsonObject(((ws.info["displayPrefs"] as? JsonObject) ?: obj()) + body)); ok
    },
    // --- trips, route, geocoding, tachograph ---
    "POST api/trips/{id}/status" to { patch("trips", id(), obj("status" to body["status"])); ok },
    "POST api/trips/{id}/whatsapp-sent" to { patch("trips", id(), obj("whatsappSentAt" to now())); ok },
    "POST api/trips/{id}/calculate-route" to { calculateRoute(ws.find("trips", id())) },
    "GET api/trips/{id}/route-geometry" to { routeGeometry(ws.find("trips", id())) },
    "POST api/geocode" to { obj("results" to gazetteer(body.str("q").orEmpty()).take(body.num("limit")?.toInt() ?: 6)
        .map { obj("label" to it.first, "lat" to it.second, "lng" to it.third, "type" to "city") }) },
    "POST api/tachograph/record" to { tachograph(); ok },
    "GET api/vehicles/{id}/detail-bundle" to { vehicleBundle(ws.find("vehicles", id())) },
    // --- employees, attachments, signatures ---
    "GET api/employees/{id}" to { obj("employee" to ws.find("employees", id())) },
    "POST api/attachments" to { obj("ok" to true, "item" to upload("file", req.text("entityType"), req.text("entityId"), req.text("period"))) },
    "GET api/attachments/{id}/download" to { ws.find("attachments", id()).let { Reply(200, stub.files[it.str("id")]!!, it.str("mimeType")!!) } },
    "DELETE api/signature-requests/{id}" to { patch("signature-requests", id(), obj("status" to "cancelled")); ok },
    "GET api/signature-requests/{id}/evidence" to { pdfOf("Evidenza di firma", ws.find("signature-requests", id())) },
    "GET api/signature-requests/{id}/signed-document" to { pdfOf("Documento firmato", ws.find("signature-requests", id())) },
    // --- DDT, mandates ---
    "GET api/ddts/{id}/pdf" to { pdfOf("Documento di trasporto", ws.find("ddts", id())) },
    "POST api/ddts/{id}/unload" to { unloadDdt() },
    "POST api/mandates/{id}/send" to { sendMandate(ws.find("mandates", id())) },
    "GET api/mandates/{id}/download" to { pdfOf("Mandato di trasporto", ws.find("mandates", id())) },
    // --- fuel and excise ---
    "GET api/fuel-tanks/{id}/movements" to { tankMovements(ws.find("fuel-tanks", id())) },
    "POST api/fuel-tanks/{id}/fill" to { fillTank(ws.find("fuel-tanks", id())) },
    "POST api/fuel-logs" to { createFuelLog() },
    "GET api/accise/fuel-card-providers" to { obj("items" to ws.all("fuel-card-providers")) },
    "POST api/accise/fuel-card-providers" to { obj("success" to true, "id" to create("fuel-card-providers", body, "isActive" to true)["id"]) },
    "GET api/accise/fuel-card-imports" to { obj("items" to ws.all("fuel-card-imports").map {
        obj("import" to it, "provider" to ws.get("fuel-card-providers", it.str("providerId"))) }) },
    "GET api/accise/period/{year}/{quarter}" to { accisePeriod(p["year"]!!.toInt(), p["quarter"]!!.filter { it.isDigit() }.toInt()) },
    "POST api/accise/declarations/generate" to { generateDeclaration() },
    "GET api/accise/declarations/{id}" to { obj("declaration" to ws.find("accise-declarations", id())) },
    "PATCH api/accise/declarations/{id}" to { obj("success" to true, "declaration" to patch("accise-declarations", id())) },
    "GET api/accise/declarations/{id}/pdf" to { pdfOf("Dichiarazione rimborso accise", ws.find("accise-declarations", id())) },
    // --- warehouse, pallets ---
    "POST api/warehouse-categories/seed" to { seedCategories() },
    "GET api/pallets/statement" to { palletStatement() },
    "GET api/pallets" to { ws.all("pallets").filter { it.str("counterpartyId") == q("counterpartyId") }.sortedBy { it.str("date") }
        .let { m -> obj("balance" to m.sumOf { it.num("delta")?.toInt() ?: 0 }, "movements" to m) } },
    // --- invoices ---
    "GET api/invoices/list" to { invoiceList() },
    "GET api/invoices/{id}" to { ws.find("invoices", id()) },
    "POST api/invoices/{id}/sync" to { syncInvoice(ws.find("invoices", id())) },
    "GET api/invoices/{id}/download" to { pdfOf("Fattura", ws.find("invoices", id())) },
    "POST api/invoices/{id}/mark-paid" to {
        val paid = body.str("paid") == "true"
        val rec = patch("invoices", id(), obj("paymentStatus" to if (paid) "paid" else "unpaid", "paidAt" to if (paid) (body.str("paidAt") ?: today()) else null))
        obj("success" to true, "paymentStatus" to rec["paymentStatus"])
    },
    "GET api/received-invoices/{id}" to { ws.find("received-invoices", id()) },
    "GET api/received-invoices/{id}/download" to { pdfOf("Fattura ricevuta", ws.find("received-invoices", id())) },
    // --- notifications ---
    "GET api/notifications" to { ws.all("notifications").sortedByDescending { it.str("createdAt") }
        .let { n -> obj("notifications" to n, "unread" to n.count { it.str("read") != "true" }) } },
    "POST api/notifications/mark-read" to {
        val ids = (body["ids"] as? kotlinx.serialization.json.JsonArray)?.map { it.str() }
        ws.all("notifications").filter { ids == null || it.str("id") in ids }.forEach { ws.put("notifications", it.with("read" to true)) }
        ok
    },
    // --- assistant, mail, import/export, waitlist ---
    "POST api/assistant/chat" to { chat() },
    "GET api/assistant/messages" to { messages() },
    "GET api/assistant/settings" to { assistantSettings() },
    "PUT api/assistant/settings" to { saveAssistantSettings() },
    "POST api/assistant/actions/execute" to { executeAction() },
    "POST api/assistant/transcribe" to { obj("text" to transcribe(req.parts["audio"] ?: throw HttpError(400, "Audio mancante"))) },
    "POST api/assistant/speak" to { Reply(200, wav(body.str("text").orEmpty()), "audio/wav") },
    "GET api/mail/gryonmail-session" to { mailSession() },
    "POST api/mail/provision" to { provisionMailbox() },
    "GET api/export/{entity}" to { Reply(200, csv(ws.all(kind(p["entity"]!!))), "text/csv; charset=utf-8") },
    "POST api/data-import/extract" to { importExtract() },
    "POST api/data-import/apply" to { importApply() },
    // A feature already on the workspace's list is not added twice: the answer is success false.
    "POST api/waitlist" to {
        if (ws.all("waitlist").any { it.str("feature") == body.str("feature") }) obj("success" to false)
        else { create("waitlist", obj("feature" to body["feature"], "userId" to user["id"])); ok }
    },
    // --- generic records ---
    "GET api/list/{kind}" to { listPage(p["kind"]!!) },
    "GET api/{kind}" to {
        val key = LIST_KEYS[p["kind"]] ?: throw HttpError(404, "Risorsa sconosciuta")
        obj(key to filter(ws.all(p["kind"]!!)).take(q("limit")?.toIntOrNull() ?: Int.MAX_VALUE).map { view(p["kind"]!!, it) })
    },
    "GET api/{kind}/{id}/{sub}" to { nested { kind, fk, key -> obj(key to ws.all(kind).filter { it.str(fk) == id() }
        .sortedBy { it.num("sequence") ?: 0.0 }.map { view(kind, it) }) } },
    "POST api/{kind}/{id}/{sub}" to { nested { kind, fk, _ -> saved(kind, create(kind, body, fk to id())) } },
    "PATCH api/{kind}/{id}/{sub}/{sid}" to { nested { kind, _, _ -> saved(kind, patch(kind, p["sid"])) } },
    "DELETE api/{kind}/{id}/{sub}/{sid}" to { nested { kind, _, _ -> delete(kind, p["sid"]) } },
    "POST api/{kind}" to { kind().let { saved(it, create(it)) } },
    "PATCH api/{kind}/{id}" to { kind().let { saved(it, patch(it, id())) } },
    "DELETE api/{kind}/{id}" to { delete(kind(), id()) },
)

private fun Call.nested(block: (String, String, String) -> Any?): Any? {
    val (kind, fk, key) = NESTED["${p["kind"]}/${p["sub"]}"] ?: throw HttpError(404, "Risorsa sconosciuta")
    ws.find(p["kind"]!!, p["id"])
    return block(kind, fk, key)
}

private fun Call.workspacesAnswer(): JsonObject {
    val mine = stub.userWorkspaces(user)
    val cookie = req.headers["Cookie"].orEmpty().joinToString(";").substringAfter("ct_workspace=", "").substringBefore(';').ifBlank { null }
    val groups = mine.groupBy { it.info.str("organizationId") }.filter { it.value.size > 1 }
    return obj(
        "items" to mine.map { obj("id" to it.id, "name" to it.info["name"], "organizationId" to it.info["organizationId"],
            "organizationName" to it.info["organizationName"]) },
        "activeWorkspaceId" to ws.id,
        "activeValue" to (cookie?.takeIf { c -> c == ws.id || groups.keys.any { c == "group:$it" } } ?: ws.id),
        "groups" to groups.map { (org, list) -> obj("organizationId" to org, "organizationName" to list[0].info["organizationName"],
            "workspaceCount" to list.size) },
    )
}

private fun Call.tachograph() {
    val kind = if (body.str("target") == "vehicle") "vehicles" else "drivers"
    patch(kind, body.str("id"), obj((if (kind == "vehicles") "ultimoScaricoTachigrafo" else "lastTachoDownload") to (body.str("date") ?: today())))
}

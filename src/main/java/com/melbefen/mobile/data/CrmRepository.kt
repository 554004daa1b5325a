/*
 * Wraps the remote CRM API in suspend functions for trips, fleet, warehouses, cash, invoicing,
 * documents, mail and the assistant. Most methods send the request through call, read the Retrofit
 * body and, when there is no body, fall back to a default object, an empty list or an empty byte
 * array, so callers mostly get a value rather than null. Create methods pull the new id out of the
 * JSON reply with extractId, while most patch methods return the id they were given.
 * invoicingAvailable, gryonmailSession, extractImport and applyImport call the API directly
 * instead, so they can turn network errors and HTTP status codes into result values. geocode
 * bypasses the API client and queries a Nominatim server with HttpURLConnection on the IO
 * dispatcher.
 */
package com.melbefen.mobile.data

import com.melbefen.mobile.BuildConfig
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Apart from the Json configuration used by geocode, the class keeps no state of its own, and
 * every API request goes through the ApiClient passed in.
 */
@OptIn(ExperimentalSerializationApi::class)
class CrmRepository(private val client: ApiClient) {
    /**
     * This is a getter, not a stored field, so client.api is read again on each request and a
     * replaced api instance is picked up by the next call.
     */
    private val api: CrmApi get() = client.api

    /**
     * Each list endpoint goes through body(), which turns a missing body into an empty
     * ListResponse.
     */
    suspend fun trips() = body { api.listTrips() }
    suspend fun vehicles() = body { api.listVehicles() }
    suspend fun drivers() = body { api.listDrivers() }
    suspend fun clients() = body { api.listClients() }
    suspend fun expirations() = body { api.listExpirations() }
    suspend fun vendors() = body { api.listVendors() }

    /** Legge tutti i movimenti cassa (paginato, max 300/pag, max 100 pagine). */
    suspend fun cashMovements(): ListResponse<CashMovementDto> {
        // Collects the items from every page so they can be returned as one list.
        val all = mutableListOf<CashMovementDto>()
        var page = 1
        val pageSize = 300
        var total = 0
        // The cap of 100 pages at 300 items each limits a full read to 30,000 movements.
        while (page <= 100) {
            val res = body { api.listCashMovements(page, pageSize) }
            all.addAll(res.items)
            // Each page overwrites total, so the total from the last page fetched is the one used.
            total = res.total
            // Stops on a short page or once the server's total is reached. With a total of 650,
            // pages 1 and 2 bring 300 each and page 3 brings 50, which is under 300, so the loop
            // stops. With a total of exactly 600, page 2 reaches 600 and the loop stops without
            // requesting an empty third page.
            if (res.items.size < pageSize || (total > 0 && all.size >= total)) break
            page++
        }
        // The merged list is returned as a single page sized to hold all items. When the server
        // reported no positive total, the number of items actually fetched takes its place.
        return ListResponse(all, 1, all.size, if (total <= 0) all.size else total)
    }
    /** Crea un nuovo movimento cassa. Ritorna l'id creato. */
    suspend fun createCashMovement(payload: JsonObject): String {
        // When the reply has no id, at the top level or nested, the result is an empty string
        // rather than null.
        return extractId(call { api.createCashMovement(payload) }.body()).orEmpty()
    }
    /** Aggiorna (PATCH) un movimento cassa esistente. */
    suspend fun patchCashMovement(id: String, payload: JsonObject): String {
        // The reply body is ignored, and the caller gets back the same id it passed in.
        call { api.patchCashMovement(id, payload) }
        return id
    }

    suspend fun deleteCashMovement(id: String) {
        call { api.deleteCashMovement(id) }
    }

    /**
     * A missing body or a missing tanks list gives an empty list.
     */
    suspend fun fuelTanks(): List<FuelTankDto> = call { api.listFuelTanks() }.body()?.tanks ?: emptyList()
    suspend fun createFuelTank(payload: JsonObject) { call { api.createFuelTank(payload) } }
    suspend fun patchFuelTank(id: String, payload: JsonObject) { call { api.patchFuelTank(id, payload) } }
    suspend fun deleteFuelTank(id: String) { call { api.deleteFuelTank(id) } }
    suspend fun fillFuelTank(id: String, payload: JsonObject) { call { api.fillFuelTank(id, payload) } }
    /**
     * A missing body gives a default FuelTankMovementsResponse instead of null.
     */
    suspend fun fuelTankMovements(id: String): FuelTankMovementsResponse = call { api.fuelTankMovements(id) }.body() ?: FuelTankMovementsResponse()
    suspend fun createFuelLog(payload: JsonObject): FuelLogSaveResponse = call { api.createFuelLog(payload) }.body() ?: FuelLogSaveResponse()
    suspend fun deleteFuelLog(id: String) { call { api.deleteFuelLog(id) } }

    // --- Warehouses ---
    suspend fun warehouses(): ListResponse<WarehouseDto> = body { api.listWarehouses() }
    suspend fun warehouseItems(): ListResponse<WarehouseItemDto> = body { api.listWarehouseItems() }

    /**
     * Same pattern as cash movements: the created id, or an empty string when the reply has none.
     */
    suspend fun createWarehouse(payload: JsonObject): String = extractId(call { api.createWarehouse(payload) }.body()).orEmpty()
    suspend fun patchWarehouse(id: String, payload: JsonObject): String { call { api.patchWarehouse(id, payload) }; return id }
    suspend fun deleteWarehouse(id: String) { call { api.deleteWarehouse(id) } }

    suspend fun createWarehouseItem(payload: JsonObject): String = extractId(call { api.createWarehouseItem(payload) }.body()).orEmpty()
    suspend fun patchWarehouseItem(id: String, payload: JsonObject): String { call { api.patchWarehouseItem(id, payload) }; return id }
    suspend fun deleteWarehouseItem(id: String) { call { api.deleteWarehouseItem(id) } }

    // Warehouse movement and warehouse category calls: listing, creating, patching and
    // deleting them through the API.
    suspend fun warehouseItemMovements(itemId: String): WarehouseMovementsResponse =
        call { api.warehouseItemMovements(itemId) }.body() ?: WarehouseMovementsResponse()

    suspend fun createWarehouseMovement(itemId: String, payload: JsonObject) {
        call { api.createWarehouseMovement(itemId, payload) }
    }

    suspend fun deleteWarehouseMovement(itemId: String, movId: String) {
        call { api.deleteWarehouseMovement(itemId, movId) }
    }

    /**
     * warehouseId is optional and is handed to the API unchanged, null included.
     */
    suspend fun warehouseCategories(warehouseId: String? = null): List<WarehouseCategoryDto> =
        call { api.listWarehouseCategories(warehouseId) }.body()?.categories ?: emptyList()

    suspend fun createWarehouseCategory(payload: JsonObject): String =
        extractId(call { api.createWarehouseCategory(payload) }.body()).orEmpty()

    suspend fun patchWarehouseCategory(id: String, payload: JsonObject) {
        call { api.patchWarehouseCategory(id, payload) }
    }

    suspend fun deleteWarehouseCategory(id: String) {
        call { api.deleteWarehouseCategory(id) }
    }

    /**
     * Returns the number of categories the server reports as created, or 0 when there is no body.
     */
    suspend fun seedWarehouseCategories(): Int =
        call { api.seedWarehouseCategories() }.body()?.created ?: 0

    suspend fun palletBalance(counterpartyId: String): PalletBalanceResponse =
        call { api.palletBalance(counterpartyId) }.body() ?: PalletBalanceResponse()

    suspend fun createPalletMovement(payload: JsonObject) { call { api.createPalletMovement(payload) } }
    suspend fun patchPalletMovement(id: String, payload: JsonObject) { call { api.patchPalletMovement(id, payload) } }

    suspend fun deletePalletMovement(id: String) { call { api.deletePalletMovement(id) } }

    /**
     * bytes() reads the whole statement into memory, and a missing body gives a zero-length array.
     */
    suspend fun palletStatement(counterpartyId: String): ByteArray =
        call { api.palletStatement(counterpartyId) }.body()?.bytes() ?: ByteArray(0)

    suspend fun createTrip(payload: JsonObject): TripSaveResponse = call { api.createTrip(payload) }.body()
        ?: TripSaveResponse()

    // Trip and waypoint requests: each goes through call() and returns the parsed body.
    // An empty body yields a default response.
    suspend fun patchTrip(id: String, payload: JsonObject): TripSaveResponse =
        call { api.patchTrip(id, payload) }.body() ?: TripSaveResponse()

    suspend fun deleteTrip(id: String) {
        call { api.deleteTrip(id) }
    }

    /**
     * The status goes in a one-field JSON body, {"status": status}.
     */
    suspend fun setTripStatus(id: String, status: String) {
        call { api.setTripStatus(id, buildJsonObject { put("status", status) }) }
    }

    suspend fun waypoints(tripId: String): List<WaypointDto> =
        call { api.listWaypoints(tripId) }.body()?.waypoints ?: emptyList()

    /**
     * Null when the reply has no body or no waypoint field.
     */
    suspend fun createWaypoint(tripId: String, payload: JsonObject): WaypointDto? =
        call { api.createWaypoint(tripId, payload) }.body()?.waypoint

    suspend fun patchWaypoint(tripId: String, wid: String, payload: JsonObject): WaypointDto? =
        call { api.patchWaypoint(tripId, wid, payload) }.body()?.waypoint

    suspend fun deleteWaypoint(tripId: String, wid: String) {
        call { api.deleteWaypoint(tripId, wid) }
    }

    // Remote calls for route geometry, route calculation, WhatsApp notices and DDT (delivery document)
    // listing, creation, patching and deletion.
    suspend fun routeGeometry(tripId: String): RouteGeometryResponse = call { api.routeGeometry(tripId) }.body() ?: RouteGeometryResponse()

    /**
     * The route calculation is triggered with an empty JSON object as the request body.
     */
    suspend fun calculateRoute(tripId: String): CalcRouteResponse = call { api.calculateRoute(tripId, buildJsonObject { }) }.body() ?: CalcRouteResponse()

    // Failures are ignored: the notice is best effort.
    suspend fun markWhatsappSent(tripId: String) {
        // The body is {"sent": true}, and whatever the call returns is discarded.
        runCatching { call { api.whatsappSent(tripId, buildJsonObject { put("sent", true) }) } }
    }

    suspend fun ddts(clientId: String? = null): List<DdtListItem> = call { api.listDdts(clientId) }.body()?.items ?: emptyList()

    suspend fun createDdt(payload: JsonObject): DdtCreateResponse {
        return call { api.createDdt(payload) }.body() ?: DdtCreateResponse()
    }

    suspend fun patchDdt(id: String, payload: JsonObject) { call { api.patchDdt(id, payload) } }
    suspend fun deleteDdt(id: String) { call { api.deleteDdt(id) } }

    // ---- DDT Unload ----
    suspend fun unloadDdt(id: String, bytes: ByteArray, fileName: String, mime: String, note: String?): DdtUnloadResponse {
        // The upload goes in a multipart part named "file". toMediaTypeOrNull returns null for a
        // malformed mime string, so the part is then sent without a content type rather than
        // throwing.
        val filePart = MultipartBody.Part.createFormData(
            "file", fileName,
            bytes.toRequestBody(mime.toMediaTypeOrNull())
        )
        // A blank note is not sent at all
        val noteBody = note?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaType())
        // noteBody may be null here when the note was null or blank.
        return call { api.unloadDdt(id, filePart, noteBody) }.body()
            ?: DdtUnloadResponse()
    }

    @Throws(IOException::class)
    suspend fun ddtPdf(id: String): ByteArray = call { api.ddtPdf(id) }.body()?.bytes() ?: ByteArray(0)

    // ---- Mandati ----
    suspend fun mandates(): ListResponse<MandateDto> = body { api.listMandates() }
    suspend fun createMandate(payload: JsonObject): MandateSaveResponse = call { api.createMandate(payload) }.body()
        ?: MandateSaveResponse()
    suspend fun patchMandate(id: String, payload: JsonObject) { call { api.patchMandate(id, payload) } }
    suspend fun deleteMandate(id: String) { call { api.deleteMandate(id) } }
    /**
     * Sending a mandate needs no input, so an empty JSON object is posted.
     */
    suspend fun sendMandate(id: String): MandateSendResponse =
        call { api.sendMandate(id, buildJsonObject { }) }.body() ?: MandateSendResponse()

    // Suspend calls for mandate PDFs, rentals, and fuel card providers.
    @Throws(IOException::class)
    suspend fun mandatePdf(id: String): ByteArray {
        // A missing body gives an empty array, so callers should check the size before treating
        // the result as a PDF.
        return call { api.mandatePdf(id) }.body()?.bytes() ?: ByteArray(0)
    }

    suspend fun rentals(): List<RentalRow> {
        // orEmpty covers both a missing body and a missing rentals list.
        return call { api.listRentals() }.body()?.rentals.orEmpty()
    }

    suspend fun createRental(payload: JsonObject): RentalSaveResponse {
        return call { api.createRental(payload) }.body() ?: RentalSaveResponse()
    }

    suspend fun patchRental(id: String, payload: JsonObject): RentalSaveResponse {
        // An empty body still means the patch went through.
        return call { api.patchRental(id, payload) }.body() ?: RentalSaveResponse(id, true)
    }

    suspend fun deleteRental(id: String) {
        call { api.deleteRental(id) }
    }

    suspend fun fuelCardProviders(): List<FuelCardProviderDto> {
        return call { api.listFuelCardProviders() }.body()?.items.orEmpty()
    }

    suspend fun createFuelCardProvider(payload: JsonObject): String? {
        // Null when the reply has no body or no id, unlike the warehouse creates, which give an
        // empty string.
        return call { api.createFuelCardProvider(payload) }.body()?.id
    }

    // Suspend calls that fetch fuel card imports, accise periods, accise declarations and their PDF.
    suspend fun fuelCardImports(): List<FuelCardImportRow> =
        call { api.listFuelCardImports() }.body()?.items.orEmpty()

    /**
     * Year and quarter are passed as strings and are not validated here.
     */
    suspend fun accisePeriod(year: String, quarter: String): AccisePeriodResponse =
        call { api.accisePeriod(year, quarter) }.body()
            ?: AccisePeriodResponse()

    suspend fun acciseDeclaration(id: String): AcciseDeclarationDto? =
        call { api.acciseDeclaration(id) }.body()?.declaration

    suspend fun generateAcciseDeclaration(payload: JsonObject): AcciseGenerateResponse =
        call { api.generateAcciseDeclaration(payload) }.body()
            ?: AcciseGenerateResponse()

    suspend fun patchAcciseDeclaration(id: String, payload: JsonObject): AcciseDeclarationDto? =
        call { api.patchAcciseDeclaration(id, payload) }.body()?.declaration

    @Throws(IOException::class)
    suspend fun acciseDeclarationPdf(id: String): ByteArray =
        call { api.acciseDeclarationPdf(id) }.body()?.bytes() ?: ByteArray(0)

    /**
     * Probe "vive/muore" sulla sez. "emesse": un solo list, page=0, chiamato
     * direttamente sull'API (senza `call{}`). `true` = risposta HTTP riuscita;
     * `false` = risposta non riuscita oppure errore di rete (IOException).
     */
    suspend fun invoicingAvailable(): Boolean {
        return try {
            // The section, year 2000 and page 0 are fixed probe arguments. Only isSuccessful is
            // checked, so the response body is never read. Exceptions other than IOException are
            // not caught and reach the caller.
            api.listInvoices("emesse", 2000, 0).isSuccessful
        } catch (e: IOException) {
            // Errore di rete → modulo considerato non disponibile.
            false
        }
    }

    // ── Fatturazione ──
    // Filtri testuali vuoti o solo spazi vengono inviati come null.

    suspend fun invoicesList(section: String, year: Int, page: Int, q: String?, status: String?): InvoicesListResponse =
        call { api.listInvoices(section, year, page, q?.takeIf { it.isNotBlank() }, status?.takeIf { it.isNotBlank() }) }.body() ?: InvoicesListResponse()

    /**
     * Named arguments keep the optional filters in their API slots, and blank filters become null
     * as for issued invoices.
     */
    suspend fun receivedInvoicesList(year: Int, page: Int, q: String?, recStatus: String?): ReceivedListResponse =
        call { api.listReceivedInvoices(year = year, page = page, q = q?.takeIf { it.isNotBlank() }, recStatus = recStatus?.takeIf { it.isNotBlank() }) }.body() ?: ReceivedListResponse()

    /**
     * Null when the call returns no body.
     */
    suspend fun invoiceDetail(id: String): InvoiceDetailDto? = call { api.getInvoice(id) }.body()

    suspend fun receivedInvoiceDetail(id: String): ReceivedDetailDto? = call { api.getReceivedInvoice(id) }.body()

    /**
     * Segna una fattura emessa pagata/non pagata. Il body si costruisce via
     * buildJsonObject; `paidAt` si invia solo se pagata e non vuota.
     */
    suspend fun markInvoicePaid(id: String, paid: Boolean, paidAt: String?): MarkPaidResponse =
        call {
            // With paid=false and a paidAt value, the body is just {"paid": false}. With paid=true
            // and a blank paidAt, paidAt is left out as well.
            val body = buildJsonObject {
                put("paid", paid)
                if (paid && !paidAt.isNullOrBlank()) put("paidAt", paidAt)
            }
            api.markInvoicePaid(id, body)
        }.body() ?: MarkPaidResponse()

    suspend fun syncInvoice(id: String): InvoiceSyncResponse =
        call { api.syncInvoice(id) }.body() ?: InvoiceSyncResponse()

    suspend fun deleteInvoice(id: String) {
        call { api.deleteInvoice(id) }
    }

    /**
     * A null managementStatus is written as an explicit JSON null, not left out, so the field is
     * sent either way.
     */
    suspend fun setReceivedInvoiceStatus(id: String, managementStatus: String?) {
        call {
            api.patchReceivedInvoice(
                id,
                buildJsonObject { put("managementStatus", managementStatus) },
            )
        }
    }

    suspend fun invoicePdf(id: String): ByteArray {
        return call { api.invoicePdf(id) }.body()?.bytes() ?: ByteArray(0)
    }

    suspend fun receivedInvoicePdf(id: String): ByteArray {
        return call { api.receivedInvoicePdf(id) }.body()?.bytes() ?: ByteArray(0)
    }

    suspend fun displayPrefs(): DisplayPrefsResponse {
        return call { api.displayPrefs() }.body() ?: DisplayPrefsResponse()
    }

    suspend fun patchUserProfile(name: String) {
        // The name is trimmed, so "  Anna  " is sent as "Anna". A name made only of spaces is sent
        // as an empty string.
        call { api.patchUserMe(buildJsonObject { put("name", name.trim()) }) }
    }

    // Calls that read and save workspace, display, assistant and notification settings, plus the
    // mail session lookup.
    suspend fun patchWorkspaceName(name: String) {
        call {
            api.patchWorkspaceCurrent(
                buildJsonObject { put("name", name.trim()) },
            )
        }
    }

    suspend fun patchDisplayPrefs(payload: JsonObject) {
        call { api.patchDisplayPrefs(payload) }
    }

    suspend fun assistantSettings(): AssistantSettingsResponse =
        call { api.assistantSettings() }.body() ?: AssistantSettingsResponse()

    suspend fun saveAssistantSettings(payload: JsonObject): AssistantSettingsSaveResponse =
        call { api.putAssistantSettings(payload) }.body() ?: AssistantSettingsSaveResponse()

    suspend fun notifications(): NotificationsResponse =
        call { api.listNotifications() }.body() ?: NotificationsResponse()

    suspend fun markNotificationsRead(ids: List<String>) {
        val payload = buildJsonObject {
            // An empty ids list sends {} with no "ids" key at all, not an empty array.
            if (ids.isNotEmpty()) {
                putJsonArray("ids") { ids.forEach { add(it) } }
            }
        }
        call { api.markNotificationsRead(payload) }
    }

    /**
     * Recupera la sessione mail del tenant. 401 → non autorizzato; 403 → nessun accesso alla
     * Posta; 409 → mailbox non provisionata. Gli errori di rete e del server diventano un
     * MailSessionResult.Error.
     */
    suspend fun gryonmailSession(): MailSessionResult {
        // A network failure returns from the function right inside the catch, so the status
        // handling below only runs on a real HTTP response.
        val res = try {
            api.gryonmailSession()
        } catch (_: IOException) {
            return MailSessionResult.Error("Nessuna connessione: controlla la rete e riprova.")
        }
        // These three codes are checked before isSuccessful and each gets its own result. Every
        // other code falls through to the else branch.
        return when (res.code()) {
            409 -> MailSessionResult.NotProvisioned
            401 -> MailSessionResult.Unauthorized
            403 -> MailSessionResult.Error("Non hai accesso alla Posta di questa azienda.")
            else -> {
                if (res.isSuccessful) {
                    val body = res.body()
                    // Both tokens must be present for Ready. Otherwise the server's error text, if
                    // any, becomes an Error.
                    if (body?.accessToken != null && body.refreshToken != null) {
                        MailSessionResult.Ready(body.accessToken, body.refreshToken, body.email)
                    } else {
                        MailSessionResult.Error(body?.error ?: "Sessione mail non disponibile, riprova.")
                    }
                } else {
                    // Pull "error" or "message" out of the JSON error body, if present.
                    val detail = res.errorBody()?.string()?.let {
                        // Captures the first string value of an "error" or "message" key. For
                        // {"message":"Quota superata"} the detail is "Quota superata". A value
                        // that is not a quoted string does not match, and an escaped quote inside
                        // the text cuts the match short.
                        Regex("\"(?:error|message)\"\\s*:\\s*\"([^\"]+)\"")
                            .find(it)?.groupValues?.get(1)
                    }
                    MailSessionResult.Error(detail ?: "Errore nel caricamento della Posta, riprova.")
                }
            }
        }
    }

    /**
     * Richiede il provisioning della casella di posta.
     * La ragione sociale viene inviata solo se, tolti gli spazi, non è vuota.
     */
    suspend fun provisionMailbox(ragioneSociale: String?): MailProvisionResponse {
        // A ragioneSociale that is null or all spaces leaves the key out, so {} is sent. "  Rossi
        // Srl " is sent as "Rossi Srl".
        val body = buildJsonObject {
            ragioneSociale?.trim()?.takeIf { it.isNotEmpty() }?.let { put("ragioneSociale", it) }
        }
        return call { api.provisionMailbox(body) }.body() ?: MailProvisionResponse()
    }

    /**
     * Registra l'interesse per una feature (lista d'attesa).
     */
    suspend fun registerFeatureInterest(feature: String?): Boolean {
        val body = buildJsonObject {
            // A null feature is sent as an explicit JSON null.
            put("feature", feature)
        }
        val res = call { api.waitlist(body) }
        // A success flag in the body decides the result. With no body, the HTTP status decides:
        // for example, a 2xx with an empty body gives true.
        return res.body()?.success ?: res.isSuccessful
    }

    /**
     * Registra un accesso ai dati del tachigrafo.
     */
    suspend fun recordTachograph(target: String?, id: String?, date: String?): Boolean {
        // Null arguments are written as JSON null, so all three keys are always in the body.
        val body = buildJsonObject {
            put("target", target)
            put("id", id)
            put("date", date)
        }
        val res = call { api.recordTachograph(body) }
        return res.body()?.success ?: res.isSuccessful
    }

    suspend fun permissions(): PermissionsResponse {
        return call { api.getPermissions() }.body() ?: PermissionsResponse()
    }

    suspend fun workspaces(): WorkspacesResponse {
        return call { api.listWorkspaces() }.body() ?: WorkspacesResponse()
    }

    /** Analizza un file (base64) e restituisce i dati estratti. */
    suspend fun extractImport(entity: String?, fileName: String?, mimeType: String?, dataBase64: String?): DataImportExtractResponse {
        // All four fields are always sent, and null ones go as JSON null.
        val body = buildJsonObject {
            put("entity", entity)
            put("fileName", fileName)
            put("mimeType", mimeType)
            put("dataBase64", dataBase64)
        }
        // Like gryonmailSession, a network error returns a result object directly instead of
        // throwing.
        val res = try {
            api.dataImportExtract(body)
        } catch (e: IOException) {
            return DataImportExtractResponse(error = "Nessuna connessione: controlla la rete e riprova.")
        }
        if (res.isSuccessful) return res.body() ?: DataImportExtractResponse(error = "Risposta vuota dal server.")
        // 401 is the only status that becomes an exception here. Every other failure becomes error
        // text in the returned response.
        if (res.code() == 401) throw ApiException.Unauthorized()
        // Uses the same error/message regex as the mail session, with a generic message when
        // nothing matches.
        val msg = res.errorBody()?.string()?.let { Regex("\"(?:error|message)\"\\s*:\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
        return DataImportExtractResponse(error = msg ?: "Analisi del file non riuscita.")
    }

    // Calls for data import, CSV export, geocoding search and creating or patching clients.
    suspend fun applyImport(payload: JsonObject): DataImportApplyResponse {
        val res = try {
            api.dataImportApply(payload)
        } catch (e: IOException) {
            return DataImportApplyResponse(
                error = "Nessuna connessione: controlla la rete e riprova.",
            )
        }
        if (res.isSuccessful) return res.body() ?: DataImportApplyResponse(
            error = "Risposta vuota dal server.",
        )
        if (res.code() == 401) throw ApiException.Unauthorized()
        // Any other failure: read the server's error details when the body is JSON
        val raw = res.errorBody()?.string().orEmpty()
        // runCatching yields null when the error body is empty, is not JSON or is not an object.
        // Every extra field below then ends up null, and the default error text is used.
        val json = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull()
        // Besides the message, the server's code, limit, current and plan fields are copied
        // through. intOrNull yields null for limit or current when they are not integers.
        return DataImportApplyResponse(
            error = json?.get("error")?.jsonPrimitive?.contentOrNull ?: "Import non riuscito.",
            code = json?.get("code")?.jsonPrimitive?.contentOrNull,
            limit = json?.get("limit")?.jsonPrimitive?.intOrNull,
            current = json?.get("current")?.jsonPrimitive?.intOrNull,
            plan = json?.get("plan")?.jsonPrimitive?.contentOrNull,
        )
    }

    suspend fun exportCsv(entityKey: String): ByteArray {
        // The export format is fixed to "csv". A missing body gives an empty array.
        return call { api.exportEntity(entityKey, "csv") }.body()?.bytes() ?: ByteArray(0)
    }

    suspend fun geocodeSearch(query: String): List<GeocodeHit> {
        // Every search asks for at most 6 hits, limited to country "it".
        val body = buildJsonObject {
            put("q", query)
            put("limit", 6)
            put("country", "it")
        }
        return call { api.geocode(body) }.body()?.results ?: emptyList()
    }

    /**
     * Returns null when no id can be found in the reply.
     */
    suspend fun createClient(payload: JsonObject): String? =
        extractId(call { api.createClient(payload) }.body())

    /**
     * Unlike patchEmployee, the id in the reply is preferred, and the requested id is used only
     * when the reply has none.
     */
    suspend fun patchClient(id: String, payload: JsonObject): String =
        extractId(call { api.patchClient(id, payload) }.body()) ?: id

    suspend fun deleteClient(id: String) {
        call { api.deleteClient(id) }
    }

    suspend fun createVehicle(payload: JsonObject): String? {
        return extractId(call { api.createVehicle(payload) }.body())
    }

    // Falls back to the requested id when the server response carries none.
    suspend fun patchVehicle(id: String, payload: JsonObject): String {
        return extractId(call { api.patchVehicle(id, payload) }.body()) ?: id
    }

    suspend fun deleteVehicle(id: String) {
        call { api.deleteVehicle(id) }
    }

    /**
     * A missing body gives a default VehicleBundleResponse.
     */
    suspend fun vehicleBundle(id: String): VehicleBundleResponse =
        call { api.vehicleBundle(id) }.body() ?: VehicleBundleResponse()

    suspend fun addMaintenance(vehicleId: String, payload: JsonObject) {
        call { api.createMaintenance(vehicleId, payload) }
    }

    suspend fun updateMaintenance(vehicleId: String, logId: String, payload: JsonObject) {
        call { api.patchMaintenance(vehicleId, logId, payload) }
    }

    suspend fun deleteMaintenance(vehicleId: String, logId: String) {
        call { api.deleteMaintenance(vehicleId, logId) }
    }

    // ── Drivers / Vendors ────────────────────────────────────────────────────────
    suspend fun createDriver(payload: JsonObject): String? {
        return extractId(call { api.createDriver(payload) }.body())
    }
    suspend fun patchDriver(id: String, payload: JsonObject): String {
        return extractId(call { api.patchDriver(id, payload) }.body()) ?: id
    }
    suspend fun deleteDriver(id: String) { call { api.deleteDriver(id) } }

    suspend fun createVendor(payload: JsonObject): String? {
        return extractId(call { api.createVendor(payload) }.body())
    }
    suspend fun patchVendor(id: String, payload: JsonObject): String {
        return extractId(call { api.patchVendor(id, payload) }.body()) ?: id
    }
    suspend fun deleteVendor(id: String) { call { api.deleteVendor(id) } }

    // ── Employees ────────────────────────────────────────────────────────────────
    suspend fun employees(): List<EmployeeDto> =
        call { api.listEmployees() }.body()?.employees ?: emptyList()

    /**
     * Null when there is no body or no employee field in it.
     */
    suspend fun employee(id: String): EmployeeDto? {
        return call {
            api.getEmployee(id)
        }.body()?.employee
    }

    suspend fun createEmployee(payload: JsonObject): String? {
        return extractId(call { api.createEmployee(payload) }.body())
    }

    /**
     * The reply body is not read; the requested id is returned as given.
     */
    suspend fun patchEmployee(id: String, payload: JsonObject): String {
        call { api.patchEmployee(id, payload) }
        return id
    }

    suspend fun deleteEmployee(id: String) {
        call { api.deleteEmployee(id) }
    }

    // ======= Attachments =======
    suspend fun attachments(entityType: String, entityId: String): List<AttachmentDto> {
        // A missing body or a missing items list gives an empty list.
        return call { api.listAttachments(entityType, entityId) }.body()?.items ?: emptyList()
    }

    suspend fun uploadAttachment(
        bytes: ByteArray,
        fileName: String,
        mime: String,
        entityType: String,
        entityId: String,
        period: String?,
    ): AttachmentDto? {
        // Plain-text multipart field
        fun txt(v: String) = v.toRequestBody("text/plain".toMediaType())

        // The file goes in a part named "file"; entityType and entityId go as plain-text parts.
        val file = MultipartBody.Part.createFormData(
            "file", fileName, bytes.toRequestBody(mime.toMediaTypeOrNull()),
        )
        return call {
            // A null period becomes a null part, so the period is only sent when one was given.
            api.uploadAttachment(file,
                txt(entityType), txt(entityId), period?.let { txt(it) })
        }.body()?.item
    }

    /**
     * Used only by geocode here. ignoreUnknownKeys lets the extra fields in Nominatim results
     * through without failing, and the other flags affect only typed decoding, not JsonArray
     * parsing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = false
    }

    // ---------- attachments ----------

    suspend fun downloadAttachment(id: String): ByteArray {
        // Reads the whole attachment into memory; a missing body gives an empty array.
        return call { api.downloadAttachment(id) }.body()?.bytes() ?: ByteArray(0)
    }

    // ---------- signature requests ----------

    suspend fun signatureRequests(employeeId: String?, driverId: String?): List<SignatureRequestDto> {
        // Both filters are nullable and are passed to the API as they are.
        return call { api.listSignatureRequests(employeeId, driverId) }.body()?.items.orEmpty()
    }

    suspend fun createSignatureRequest(payload: JsonObject) {
        call { api.createSignatureRequest(payload) }
    }

    suspend fun cancelSignatureRequest(id: String) {
        call { api.cancelSignatureRequest(id) }
    }

    /** Evidence document of the signature request. */
    suspend fun signatureEvidence(id: String): ByteArray {
        // An empty array means the response had no body.
        return call { api.signatureEvidence(id) }.body()?.bytes() ?: ByteArray(0)
    }

    /** Signed document of the signature request. */
    suspend fun signatureSignedDocument(id: String): ByteArray {
        return call { api.signatureSignedDocument(id) }.body()?.bytes() ?: ByteArray(0)
    }

    // ---------- helpers ----------

    // Id of the object itself, otherwise the id of the first nested client/vehicle/driver/vendor object.
    private fun extractId(obj: JsonObject?): String? {
        // A null object, such as a missing reply body, gives null straight away.
        obj ?: return null
        // A top-level id wins over any nested one. jsonPrimitive throws if "id" holds an object or
        // an array.
        obj["id"]?.jsonPrimitive?.content?.let { return it }
        val nestedKeys = listOf("client", "vehicle", "driver", "vendor")
        // Keys are tried in this order, so {"vehicle":{"id":"v1"},"client":{"id":"c1"}} gives
        // "c1". A key whose value is not an object is skipped.
        for (key in nestedKeys) {
            val nested = obj[key]
            if (nested is JsonObject) {
                nested["id"]?.jsonPrimitive?.content?.let { return it }
            }
        }
        return null
    }

    /**
     * Shared by every ListResponse endpoint: no body becomes an empty ListResponse.
     */
    private suspend fun <T> body(block: suspend () -> Response<ListResponse<T>>): ListResponse<T> {
        return call(block).body() ?: ListResponse()
    }

    /**
     * HttpURLConnection blocks, so the whole lookup runs on the IO dispatcher.
     */
    suspend fun geocode(query: String): GeocodeResult = withContext(Dispatchers.IO) {
        // URLEncoder form-encodes the query, turning spaces into '+', which Nominatim accepts in
        // the query string.
        val q = java.net.URLEncoder.encode(query, "UTF-8")
        // Nominatim's usage policy asks for an identifying User-Agent, so the application id is
        // sent. limit=1 means only the best match comes back.
        // The JVM system property melbefen.nominatimUrl points the geocoder at another server.
        val base = System.getProperty("melbefen.nominatimUrl", "https://nominatim.openstreetmap.org/")
        // base must end with "/", because "search" is appended with no separator.
        val url = java.net.URL("${base}search?format=json&limit=1&q=$q")
        // disconnect runs in finally, so the connection is released even when reading fails. For
        // an HTTP error status, inputStream throws IOException.
        val text = (url.openConnection() as java.net.HttpURLConnection).run {
            setRequestProperty("User-Agent", BuildConfig.APPLICATION_ID)
            // Connecting and reading each time out after 8 seconds.
            connectTimeout = 8000; readTimeout = 8000
            try { inputStream.bufferedReader().readText() } finally { disconnect() }
        }
        val arr = json.decodeFromString<kotlinx.serialization.json.JsonArray>(text)
        // An empty result list becomes an IOException whose message includes the query.
        if (arr.isEmpty()) throw IOException("Indirizzo non trovato: $query")
        // Nominatim sends lat and lon as strings, and jsonPrimitive.double parses them. A missing
        // lat or lon fails on the !! assertion.
        val first = arr[0].jsonObject
        // displayName falls back to the query text when the hit has no display_name.
        GeocodeResult(
            lat = first["lat"]!!.jsonPrimitive.double,
            lng = first["lon"]!!.jsonPrimitive.double,
            displayName = first["display_name"]?.jsonPrimitive?.content ?: query
        )
    }

    suspend fun chat(message: String, viaVoice: Boolean): ChatResponse =
        call { api.assistantChat(ChatRequest(message, viaVoice)) }.body() ?: ChatResponse()

    /**
     * after is passed through to the API unchanged, null included.
     */
    suspend fun chatMessages(after: String?): MessagesResponse =
        call { api.assistantMessages(after) }.body() ?: MessagesResponse()

    /**
     * A missing body gives a failed result with an explanatory message, not null.
     */
    suspend fun executeAction(pendingId: String): ExecuteActionResponse =
        call { api.assistantExecute(ExecuteActionRequest(pendingId)) }.body()
            ?: ExecuteActionResponse(false, "Risposta vuota dal server.")

    // ---------- Voice ----------

    /** Invia l'audio (m4a) al server che lo trascrive. */
    suspend fun transcribe(audio: File): String {
        // The part is named "audio" and always labelled audio/mp4, whatever the file's real
        // format. asRequestBody reads the file when the request is sent, not at this point.
        val part = MultipartBody.Part.createFormData(
            "audio", audio.name, audio.asRequestBody("audio/mp4".toMediaType())
        )
        // A missing body or a missing text field gives an empty string.
        return call { api.assistantTranscribe(part) }.body()?.text.orEmpty()
    }

    /** Sintesi vocale: ritorna i byte audio della risposta dell'assistente. */
    suspend fun speak(text: String): ByteArray {
        // Only the first 4000 characters are sent, so longer replies are spoken in part.
        // No body gives an empty array, never null.
        return call { api.assistantSpeak(SpeakRequest(text.take(4000))) }.body()?.bytes() ?: ByteArray(0)
    }
}

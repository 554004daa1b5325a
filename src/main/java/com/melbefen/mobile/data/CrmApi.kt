/*
 * Declares the Retrofit contract for the CRM backend: each suspend method maps one HTTP verb and
 * relative path, and a Retrofit instance turns the interface into a working client. Every method
 * returns Response<T>, so non-2xx statuses come back as values the caller must check with
 * isSuccessful or code, while network failures are thrown from the suspending call. Most reads and
 * results decode into typed DTOs, but many writes send and receive raw JsonObject, so the caller
 * builds and reads fields by key. Methods marked @Streaming return an unbuffered ResponseBody that
 * the caller must read off the main thread and then close. Paths have no leading slash, so they
 * resolve under the base URL's own path, which Retrofit requires to end with a slash.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Endpoint REST del CRM usati dall'app mobile.
 */
interface CrmApi {

    // --- Auth ---
    @POST("api/auth/sign-in/email")
    suspend fun signIn(@Body body: SignInRequest): Response<SessionResponse>

    /**
     * Sends no body or parameters, so the server can identify the session only from what the
     * underlying OkHttp client attaches to the request, such as headers or cookies.
     */
    @GET("api/auth/get-session")
    suspend fun getSession(): Response<SessionResponse>

    /**
     * Unit as the body type means no response content is decoded, so success is judged from the
     * status alone.
     */
    @POST("api/auth/sign-out")
    suspend fun signOut(): Response<Unit>

    /**
     * The path uses me rather than an id, so the user whose permissions come back is identified by
     * the request itself, not by an argument.
     */
    @GET("api/users/me/permissions")
    suspend fun getPermissions(): Response<PermissionsResponse>

    /**
     * Generic list endpoint pinned to trips by the default resource; passing another resource
     * still decodes into TripDto, so that payload must match the trip shape. Paging starts at 1
     * and asks for 200 rows per page by default, so reading beyond the first page means calling
     * again with page incremented.
     */
    @GET("api/list/{resource}")
    suspend fun listTrips(
        @Path("resource") resource: String = "trips",
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 200,
    ): Response<ListResponse<TripDto>>

    /** Aggiorna lo stato del viaggio. */
    @POST("api/trips/{id}/status")
    suspend fun setTripStatus(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Response<SimpleResponse>

    /** Scarico DDT: `file` = foto (POD), `note` facoltativa. */
    @Multipart
    @POST("api/ddts/{id}/unload")
    suspend fun unloadDdt(
        @Path("id") id: String,
        @Part file: MultipartBody.Part,
        @Part("note") note: RequestBody? = null,
    ): Response<DdtUnloadResponse>

    // --- Lista DDT ---
    @GET("api/ddts")
    suspend fun listDdts(
        @Query("clientId") clientId: String? = null,
        @Query("limit") limit: Int = 500,
    ): Response<DdtListResponse>

    // --- Geocoding e calcolo percorso ---
    @POST("api/geocode")
    suspend fun geocode(@Body body: JsonObject): Response<GeocodeSearchResponse>

    /**
     * The JsonObject body is sent exactly as the caller built it, so every field the server
     * expects must be added by key. The id is URL-encoded into its path segment, so a slash inside
     * it becomes %2F rather than a new segment.
     */
    @POST("api/trips/{id}/calculate-route")
    suspend fun calculateRoute(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Response<CalcRouteResponse>

    // --- Mail: sessione webmail + provisioning casella ---
    @GET("api/mail/gryonmail-session")
    suspend fun gryonmailSession(): Response<GryonMailSessionResponse>

    /**
     * Provisioning takes an untyped JsonObject body, while the webmail session call above takes no
     * input at all.
     */
    @POST("api/mail/provision")
    suspend fun provisionMailbox(@Body body: JsonObject): Response<MailProvisionResponse>

    // --- Registra l'invio WhatsApp del viaggio ---
    @POST("api/trips/{id}/whatsapp-sent")
    suspend fun whatsappSent(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Response<SimpleResponse>

    // --- Tachigrafo, geometria percorso, mezzi ---
    @POST("api/tachograph/record")
    suspend fun recordTachograph(@Body body: JsonObject): Response<SimpleResponse>

    /**
     * Fetches the route geometry by trip id with a plain GET, separate from the POST that
     * calculateRoute sends.
     */
    @GET("api/trips/{id}/route-geometry")
    suspend fun routeGeometry(@Path("id") id: String): Response<RouteGeometryResponse>

    /**
     * Vehicles use a fixed list path instead of the resource parameter that listTrips exposes; the
     * defaults request page 1 with 200 rows.
     */
    @GET("api/list/vehicles")
    suspend fun listVehicles(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 200,
    ): Response<ListResponse<VehicleDto>>

    /** Dettaglio mezzo in un'unica risposta. */
    @GET("api/vehicles/{id}/detail-bundle")
    suspend fun vehicleBundle(@Path("id") id: String): Response<VehicleBundleResponse>

    // --- Viaggi: creazione, modifica, eliminazione ---
    @POST("api/trips")
    suspend fun createTrip(@Body body: JsonObject): Response<TripSaveResponse>

    /**
     * PATCH sends only the keys placed in the JsonObject, and the server decides what happens to
     * fields left out.
     */
    @PATCH("api/trips/{id}")
    suspend fun patchTrip(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Response<TripSaveResponse>

    /**
     * DELETE carries only the id. On a non-2xx status body() is null and the server's payload is
     * available only through errorBody().
     */
    @DELETE("api/trips/{id}")
    suspend fun deleteTrip(@Path("id") id: String): Response<SimpleResponse>

    /**
     * The file part has no name in its annotation, so its form-field name and filename come from
     * the MultipartBody.Part itself. entityType and entityId are required text parts, and period
     * is left out of the request entirely when null.
     */
    @Multipart
    @POST("api/attachments")
    suspend fun uploadAttachment(
        @Part file: MultipartBody.Part,
        @Part("entityType") entityType: RequestBody,
        @Part("entityId") entityId: RequestBody,
        @Part("period") period: RequestBody? = null,
    ): Response<AttachmentUploadResponse>

    /**
     * Both query values are required Strings, so attachments are always listed for one entity,
     * named by the same entityType and entityId pair that uploadAttachment sends.
     */
    @GET("api/attachments")
    suspend fun listAttachments(
        @Query("entityType") entityType: String,
        @Query("entityId") entityId: String,
    ): Response<AttachmentsResponse>

    // --- Tappe del viaggio (waypoints) ---
    @GET("api/trips/{id}/waypoints")
    suspend fun listWaypoints(@Path("id") id: String): Response<WaypointsResponse>

    /**
     * The new waypoint's fields come entirely from the caller's JsonObject; only the trip id is
     * fixed by the path.
     */
    @POST("api/trips/{id}/waypoints")
    suspend fun createWaypoint(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Response<WaypointSaveResponse>

    /**
     * The trip id and the waypoint id fill separate path segments, so the waypoint is addressed
     * under its trip and both values are needed.
     */
    @PATCH("api/trips/{id}/waypoints/{wid}")
    suspend fun patchWaypoint(
        @Path("id") id: String,
        @Path("wid") wid: String,
        @Body body: JsonObject,
    ): Response<WaypointSaveResponse>

    /**
     * Like patchWaypoint, removal needs both the trip id and the waypoint id.
     */
    @DELETE("api/trips/{id}/waypoints/{wid}")
    suspend fun deleteWaypoint(
        @Path("id") id: String,
        @Path("wid") wid: String,
    ): Response<SimpleResponse>

    // --- Anagrafiche: clienti, fornitori, autisti, mezzi ---
    @GET("api/list/clients")
    suspend fun listClients(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 200,
    ): Response<ListResponse<ClientDto>>

    /**
     * Vendors default to 500 rows per page, unlike the 200 used for clients and drivers.
     */
    @GET("api/list/vendors")
    suspend fun listVendors(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 500,
    ): Response<ListResponse<VendorDto>>

    @GET("api/list/drivers")
    suspend fun listDrivers(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 200,
    ): Response<ListResponse<DriverDto>>

    /**
     * Create calls for clients and the other master records below return an untyped JsonObject, so
     * the caller reads the created record's fields by key.
     */
    @POST("api/clients")
    suspend fun createClient(@Body body: JsonObject): Response<JsonObject>

    @POST("api/drivers")
    suspend fun createDriver(@Body body: JsonObject): Response<JsonObject>

    /**
     * Patch methods for master data take the id in the path and only the changed fields in the
     * body, returning an untyped JsonObject.
     */
    @PATCH("api/clients/{id}")
    suspend fun patchClient(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>

    @PATCH("api/drivers/{id}")
    suspend fun patchDriver(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/clients/{id}")
    suspend fun deleteClient(@Path("id") id: String): Response<SimpleResponse>

    @DELETE("api/drivers/{id}")
    suspend fun deleteDriver(@Path("id") id: String): Response<SimpleResponse>

    @POST("api/vendors")
    suspend fun createVendor(@Body body: JsonObject): Response<JsonObject>

    @PATCH("api/vendors/{id}")
    suspend fun patchVendor(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/vendors/{id}")
    suspend fun deleteVendor(@Path("id") id: String): Response<SimpleResponse>

    @POST("api/vehicles")
    suspend fun createVehicle(@Body body: JsonObject): Response<JsonObject>

    @PATCH("api/vehicles/{id}")
    suspend fun patchVehicle(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/vehicles/{id}")
    suspend fun deleteVehicle(@Path("id") id: String): Response<SimpleResponse>

    // --- Assistente IA ---
    @POST("api/assistant/chat")
    suspend fun assistantChat(@Body body: ChatRequest): Response<ChatResponse>

    /**
     * When after is null Retrofit omits the query parameter, so the request is a bare GET of
     * api/assistant/messages; with a value it is appended URL-encoded as after=value.
     */
    @GET("api/assistant/messages")
    suspend fun assistantMessages(
        @Query("after") after: String? = null,
    ): Response<MessagesResponse>

    @GET("api/assistant/settings")
    suspend fun assistantSettings(): Response<AssistantSettingsResponse>

    /**
     * Uses PUT rather than the PATCH used by most updates here, and decodes into a save response
     * type distinct from the one assistantSettings returns.
     */
    @PUT("api/assistant/settings")
    suspend fun putAssistantSettings(
        @Body body: JsonObject,
    ): Response<AssistantSettingsSaveResponse>

    /**
     * The audio part carries its own form-field name and filename, as the file part does in the
     * multipart uploads above.
     */
    @Multipart
    @POST("api/assistant/transcribe")
    suspend fun assistantTranscribe(
        @Part audio: MultipartBody.Part,
    ): Response<TranscribeResponse>

    /**
     * Returns raw bytes as a streamed ResponseBody instead of a decoded object. The caller must
     * consume and close it, and because reading it performs network I/O it must not run on the
     * main thread.
     */
    @POST("api/assistant/speak")
    @Streaming
    suspend fun assistantSpeak(@Body body: SpeakRequest): Response<ResponseBody>

    /**
     * Takes a typed ExecuteActionRequest body, unlike most writes in this interface, which send a
     * JsonObject.
     */
    @POST("api/assistant/actions/execute")
    suspend fun assistantExecute(
        @Body body: ExecuteActionRequest,
    ): Response<ExecuteActionResponse>

    // --- Export, allegati, workspace, DDT ---
    @GET("api/export/{entity}")
    @Streaming
    suspend fun exportEntity(
        @Path("entity") entity: String,
        @Query("format") format: String = "csv",
    ): Response<ResponseBody>

    @GET("api/attachments/{id}/download")
    @Streaming
    suspend fun downloadAttachment(@Path("id") id: String): Response<ResponseBody>

    /**
     * Lists workspaces for the user identified by the request itself, with no id or paging
     * parameters.
     */
    @GET("api/users/me/workspaces")
    suspend fun listWorkspaces(): Response<WorkspacesResponse>

    @PATCH("api/users/me")
    suspend fun patchUserMe(@Body body: JsonObject): Response<SimpleResponse>

    /**
     * current is resolved by the server from the request, so no workspace id is passed.
     */
    @PATCH("api/workspaces/current")
    suspend fun patchWorkspaceCurrent(@Body body: JsonObject): Response<SimpleResponse>

    @GET("api/workspaces/current/display-prefs")
    suspend fun displayPrefs(): Response<DisplayPrefsResponse>

    /**
     * The patch returns only a SimpleResponse, so getting the updated preferences takes another
     * displayPrefs call.
     */
    @PATCH("api/workspaces/current/display-prefs")
    suspend fun patchDisplayPrefs(@Body body: JsonObject): Response<SimpleResponse>

    /**
     * Streamed PDF of one DDT addressed by id; the body must be closed after reading.
     */
    @GET("api/ddts/{id}/pdf")
    @Streaming
    suspend fun ddtPdf(@Path("id") id: String): Response<ResponseBody>

    @PATCH("api/ddts/{id}")
    suspend fun patchDdt(@Path("id") id: String, @Body body: JsonObject): Response<SimpleResponse>

    @DELETE("api/ddts/{id}")
    suspend fun deleteDdt(@Path("id") id: String): Response<SimpleResponse>

    // --- Magazzini e pallet ---
    @GET("api/list/warehouses")
    suspend fun listWarehouses(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 500,
    ): Response<ListResponse<WarehouseDto>>

    /**
     * Warehouses list 500 rows per page by default; create, patch and delete follow the same
     * untyped JsonObject pattern as the master data above.
     */
    @POST("api/warehouses")
    suspend fun createWarehouse(@Body body: JsonObject): Response<JsonObject>

    @PATCH("api/warehouses/{id}")
    suspend fun patchWarehouse(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/warehouses/{id}")
    suspend fun deleteWarehouse(@Path("id") id: String): Response<SimpleResponse>

    /**
     * Movements are created on api/pallets, the same path palletBalance reads with GET, so only
     * the verb and parameters distinguish the two calls.
     */
    @POST("api/pallets")
    suspend fun createPalletMovement(@Body body: JsonObject): Response<JsonObject>

    @PATCH("api/pallets/{id}")
    suspend fun patchPalletMovement(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/pallets/{id}")
    suspend fun deletePalletMovement(@Path("id") id: String): Response<SimpleResponse>

    /**
     * The largest default page in this interface, at 1000 rows per request.
     */
    @GET("api/list/warehouse-items")
    suspend fun listWarehouseItems(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 1000,
    ): Response<ListResponse<WarehouseItemDto>>

    /**
     * counterpartyId is required, so every balance request is scoped to one counterparty.
     */
    @GET("api/pallets")
    suspend fun palletBalance(
        @Query("counterpartyId") counterpartyId: String,
    ): Response<PalletBalanceResponse>

    // --- Fatture emesse/ricevute ---
    @GET("api/invoices/list")
    suspend fun listInvoices(
        @Query("section") section: String,
        @Query("year") year: Int,
        @Query("page") page: Int = 0,
        @Query("q") q: String? = null,
        @Query("status") status: String? = null,
    ): Response<InvoicesListResponse>

    /**
     * Invoice detail decodes directly into InvoiceDetailDto, with no wrapper response type.
     */
    @GET("api/invoices/{id}")
    suspend fun getInvoice(@Path("id") id: String): Response<InvoiceDetailDto>

    @DELETE("api/invoices/{id}")
    suspend fun deleteInvoice(@Path("id") id: String): Response<SimpleResponse>

    /**
     * POST with no body; the id in the path alone selects the invoice to sync.
     */
    @POST("api/invoices/{id}/sync")
    suspend fun syncInvoice(@Path("id") id: String): Response<InvoiceSyncResponse>

    /**
     * format defaults to pdf but travels as a query value, so a caller can ask for another format
     * from the same streamed endpoint.
     */
    @GET("api/invoices/{id}/download")
    @Streaming
    suspend fun invoicePdf(
        @Path("id") id: String,
        @Query("format") format: String = "pdf",
    ): Response<ResponseBody>

    /**
     * The JsonObject body carries the payment data, and the result decodes into MarkPaidResponse.
     */
    @POST("api/invoices/{id}/mark-paid")
    suspend fun markInvoicePaid(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Response<MarkPaidResponse>

    /** Fatture ricevute: stessa lista delle emesse con `section` = "ricevute". */
    @GET("api/invoices/list")
    suspend fun listReceivedInvoices(
        @Query("section") section: String = "ricevute",
        @Query("year") year: Int,
        @Query("page") page: Int = 0,
        @Query("q") q: String? = null,
        @Query("recStatus") recStatus: String? = null,
    ): Response<ReceivedListResponse>

    /**
     * Received invoices are listed through api/invoices/list with section set to ricevute, paging
     * from 0 rather than from 1 as the api/list endpoints do, but are read, patched and downloaded
     * under the separate api/received-invoices path.
     */
    @GET("api/received-invoices/{id}")
    suspend fun getReceivedInvoice(@Path("id") id: String): Response<ReceivedDetailDto>

    /**
     * Returns only a SimpleResponse, so the updated record has to be fetched again with
     * getReceivedInvoice.
     */
    @PATCH("api/received-invoices/{id}")
    suspend fun patchReceivedInvoice(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Response<SimpleResponse>

    /**
     * Same streamed download shape as invoicePdf, with format defaulting to pdf, but under the
     * received-invoices path.
     */
    @GET("api/received-invoices/{id}/download")
    @Streaming
    suspend fun receivedInvoicePdf(
        @Path("id") id: String,
        @Query("format") format: String = "pdf",
    ): Response<ResponseBody>

    // --- Dipendenti + richieste firma ---
    @GET("api/employees")
    suspend fun listEmployees(
        @Query("q") q: String? = null,
        @Query("status") status: String? = null,
        @Query("role_type") roleType: String? = null,
        @Query("branch") branch: String? = null,
    ): Response<EmployeesResponse>

    /**
     * Employee detail by id; listEmployees above filters by q, status, role_type and branch, each
     * dropped from the query when null.
     */
    @GET("api/employees/{id}")
    suspend fun getEmployee(@Path("id") id: String): Response<EmployeeDetailResponse>

    @POST("api/employees")
    suspend fun createEmployee(@Body body: JsonObject): Response<JsonObject>

    @PATCH("api/employees/{id}")
    suspend fun patchEmployee(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/employees/{id}")
    suspend fun deleteEmployee(@Path("id") id: String): Response<SimpleResponse>

    /**
     * Either filter may be null and is then left out of the query; with both null the request
     * carries no filter at all.
     */
    @GET("api/signature-requests")
    suspend fun listSignatureRequests(
        @Query("employeeId") employeeId: String? = null,
        @Query("driverId") driverId: String? = null,
    ): Response<SignatureRequestsResponse>

    @POST("api/signature-requests")
    suspend fun createSignatureRequest(@Body body: JsonObject): Response<JsonObject>

    /**
     * Cancelling a signature request is a DELETE on its id.
     */
    @DELETE("api/signature-requests/{id}")
    suspend fun cancelSignatureRequest(@Path("id") id: String): Response<SimpleResponse>

    /**
     * Streamed evidence file for one signature request; the caller reads and closes the body.
     */
    @GET("api/signature-requests/{id}/evidence")
    @Streaming
    suspend fun signatureEvidence(@Path("id") id: String): Response<ResponseBody>

    /**
     * download is sent as the integer 1 by default, and the signed document comes back as a
     * streamed body.
     */
    @GET("api/signature-requests/{id}/signed-document")
    @Streaming
    suspend fun signatureSignedDocument(
        @Path("id") id: String,
        @Query("download") download: Int = 1,
    ): Response<ResponseBody>

    // --- Scadenziario ---
    @GET("api/list/expirations")
    suspend fun listExpirations(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 500,
    ): Response<ListResponse<ExpirationDto>>

    // --- Cassa (movimenti di cassa) ---
    @GET("api/list/cash-movements")
    suspend fun listCashMovements(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 300,
    ): Response<ListResponse<CashMovementDto>>

    /**
     * Cash movements follow the create, patch and delete pattern with untyped bodies; listing them
     * defaults to 300 rows per page.
     */
    @POST("api/cash-movements")
    suspend fun createCashMovement(@Body body: JsonObject): Response<JsonObject>

    @PATCH("api/cash-movements/{id}")
    suspend fun patchCashMovement(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/cash-movements/{id}")
    suspend fun deleteCashMovement(@Path("id") id: String): Response<SimpleResponse>

    // --- Carburante: rifornimenti, fuel card, serbatoi ---
    @POST("api/fuel-logs")
    suspend fun createFuelLog(@Body body: JsonObject): Response<FuelLogSaveResponse>

    /**
     * Removes one fuel log by id, while creation above decodes into the typed FuelLogSaveResponse.
     */
    @DELETE("api/fuel-logs/{id}")
    suspend fun deleteFuelLog(@Path("id") id: String): Response<SimpleResponse>

    @GET("api/accise/fuel-card-providers")
    suspend fun listFuelCardProviders(): Response<FuelCardProvidersResponse>

    /**
     * Providers are listed and created under the api/accise prefix; creation decodes into
     * ProviderSaveResponse.
     */
    @POST("api/accise/fuel-card-providers")
    suspend fun createFuelCardProvider(@Body body: JsonObject): Response<ProviderSaveResponse>

    @GET("api/accise/fuel-card-imports")
    suspend fun listFuelCardImports(): Response<FuelCardImportsResponse>

    /**
     * Tanks are listed with no paging parameters, so one response holds whatever the server
     * returns.
     */
    @GET("api/fuel-tanks")
    suspend fun listFuelTanks(): Response<FuelTanksResponse>

    @POST("api/fuel-tanks")
    suspend fun createFuelTank(@Body body: JsonObject): Response<JsonObject>

    @PATCH("api/fuel-tanks/{id}")
    suspend fun patchFuelTank(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/fuel-tanks/{id}")
    suspend fun deleteFuelTank(@Path("id") id: String): Response<SimpleResponse>

    @GET("api/fuel-tanks/{id}/movements")
    suspend fun fuelTankMovements(@Path("id") id: String): Response<FuelTankMovementsResponse>

    /**
     * Filling is a POST on the tank id with the fill data in the body, decoded into
     * FuelFillResponse.
     */
    @POST("api/fuel-tanks/{id}/fill")
    suspend fun fillFuelTank(@Path("id") id: String, @Body body: JsonObject): Response<FuelFillResponse>

    // --- Accise: dichiarazioni (dettaglio, PDF, generazione) e periodo ---
    @GET("api/accise/declarations/{id}")
    suspend fun acciseDeclaration(@Path("id") id: String): Response<AcciseDeclarationResponse>

    /**
     * Patching a declaration decodes into its own response type, unlike most patches here, which
     * return SimpleResponse.
     */
    @PATCH("api/accise/declarations/{id}")
    suspend fun patchAcciseDeclaration(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Response<AcciseDeclarationPatchResponse>

    /**
     * Streamed PDF of one declaration; the body must be read and closed by the caller.
     */
    @GET("api/accise/declarations/{id}/pdf")
    @Streaming
    suspend fun acciseDeclarationPdf(@Path("id") id: String): Response<ResponseBody>

    /**
     * Generation takes all of its parameters in the JsonObject body rather than in the path.
     */
    @POST("api/accise/declarations/generate")
    suspend fun generateAcciseDeclaration(@Body body: JsonObject): Response<AcciseGenerateResponse>

    /**
     * Year and quarter are Strings placed into path segments, so the caller formats them and each
     * is URL-encoded.
     */
    @GET("api/accise/period/{year}/{quarter}")
    suspend fun accisePeriod(
        @Path("year") year: String,
        @Path("quarter") quarter: String,
    ): Response<AccisePeriodResponse>

    // --- Manutenzioni mezzi ---
    @POST("api/vehicles/{id}/maintenance")
    suspend fun createMaintenance(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Response<MaintenanceSaveResponse>

    /**
     * Maintenance entries are addressed by the vehicle id and the log id together.
     */
    @PATCH("api/vehicles/{id}/maintenance/{logId}")
    suspend fun patchMaintenance(
        @Path("id") id: String,
        @Path("logId") logId: String,
        @Body body: JsonObject,
    ): Response<MaintenanceSaveResponse>

    @DELETE("api/vehicles/{id}/maintenance/{logId}")
    suspend fun deleteMaintenance(
        @Path("id") id: String,
        @Path("logId") logId: String,
    ): Response<SimpleResponse>

    // --- Magazzino: categorie, articoli, movimenti ---
    @GET("api/warehouse-categories")
    suspend fun listWarehouseCategories(
        @Query("warehouseId") warehouseId: String? = null,
    ): Response<WarehouseCategoriesResponse>

    /**
     * POST with no body and no parameters.
     */
    @POST("api/warehouse-categories/seed")
    suspend fun seedWarehouseCategories(): Response<WarehouseSeedResponse>

    @POST("api/warehouse-categories")
    suspend fun createWarehouseCategory(@Body body: JsonObject): Response<JsonObject>

    @PATCH("api/warehouse-categories/{id}")
    suspend fun patchWarehouseCategory(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/warehouse-categories/{id}")
    suspend fun deleteWarehouseCategory(@Path("id") id: String): Response<SimpleResponse>

    @POST("api/warehouse-items")
    suspend fun createWarehouseItem(@Body body: JsonObject): Response<JsonObject>

    @PATCH("api/warehouse-items/{id}")
    suspend fun patchWarehouseItem(@Path("id") id: String, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/warehouse-items/{id}")
    suspend fun deleteWarehouseItem(@Path("id") id: String): Response<SimpleResponse>

    /**
     * Stock movements sit under their item: listing and creating use the item id, while deleting
     * also needs the movement id.
     */
    @GET("api/warehouse-items/{id}/movements")
    suspend fun warehouseItemMovements(
        @Path("id") id: String,
    ): Response<WarehouseMovementsResponse>

    @POST("api/warehouse-items/{id}/movements")
    suspend fun createWarehouseMovement(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    @DELETE("api/warehouse-items/{id}/movements/{movId}")
    suspend fun deleteWarehouseMovement(
        @Path("id") id: String,
        @Path("movId") movId: String,
    ): Response<SimpleResponse>

    // --- Notifiche ---
    @GET("api/notifications")
    suspend fun listNotifications(): Response<NotificationsResponse>

    /**
     * Which notifications are marked read is decided entirely by the JsonObject body.
     */
    @POST("api/notifications/mark-read")
    suspend fun markNotificationsRead(@Body body: JsonObject): Response<SimpleResponse>

    // --- Noleggi veicoli ---
    @GET("api/rentals")
    suspend fun listRentals(
        @Query("q") q: String? = null,
        @Query("status") status: String? = null,
    ): Response<RentalsListResponse>

    @POST("api/rentals")
    suspend fun createRental(@Body body: JsonObject): Response<RentalSaveResponse>

    /**
     * Rental create and patch both decode into RentalSaveResponse, while delete returns
     * SimpleResponse.
     */
    @PATCH("api/rentals/{id}")
    suspend fun patchRental(@Path("id") id: String, @Body body: JsonObject): Response<RentalSaveResponse>

    @DELETE("api/rentals/{id}")
    suspend fun deleteRental(@Path("id") id: String): Response<SimpleResponse>

    // --- Mandati di trasporto ---
    @GET("api/list/mandates")
    suspend fun listMandates(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 500,
    ): Response<ListResponse<MandateDto>>

    /**
     * Creation decodes into MandateSaveResponse, whereas patchMandate returns only a
     * SimpleResponse.
     */
    @POST("api/mandates")
    suspend fun createMandate(@Body body: JsonObject): Response<MandateSaveResponse>

    @PATCH("api/mandates/{id}")
    suspend fun patchMandate(@Path("id") id: String, @Body body: JsonObject): Response<SimpleResponse>

    @DELETE("api/mandates/{id}")
    suspend fun deleteMandate(@Path("id") id: String): Response<SimpleResponse>

    /**
     * Sending takes a body and decodes into MandateSendResponse.
     */
    @POST("api/mandates/{id}/send")
    suspend fun sendMandate(@Path("id") id: String, @Body body: JsonObject): Response<MandateSendResponse>

    /**
     * preview defaults to 1 and is sent as a query value; the PDF arrives as a streamed body.
     */
    @GET("api/mandates/{id}/download")
    @Streaming
    suspend fun mandatePdf(
        @Path("id") id: String,
        @Query("preview") preview: Int = 1,
    ): Response<ResponseBody>

    // --- DDT: creazione ---
    @POST("api/ddts")
    suspend fun createDdt(@Body body: JsonObject): Response<DdtCreateResponse>

    // --- Import dati: estrazione e applicazione ---
    @POST("api/data-import/extract")
    suspend fun dataImportExtract(@Body body: JsonObject): Response<DataImportExtractResponse>

    /**
     * Extract and apply are two separate POSTs with untyped bodies, and nothing in this interface
     * links one call to the other.
     */
    @POST("api/data-import/apply")
    suspend fun dataImportApply(@Body body: JsonObject): Response<DataImportApplyResponse>

    // --- Estratto conto pallet per controparte ---
    @GET("api/pallets/statement")
    @Streaming
    suspend fun palletStatement(
        @Query("counterpartyId") counterpartyId: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): Response<ResponseBody>

    // --- Lista d'attesa ---
    @POST("api/waitlist")
    suspend fun waitlist(@Body body: JsonObject): Response<SimpleResponse>
}

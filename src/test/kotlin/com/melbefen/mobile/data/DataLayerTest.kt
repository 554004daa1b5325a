/*
 * Tests the data layer without any UI: how ApiClient errors turn into ApiException types and
 * messages, how cash movements are fetched page by page, how sign-in stores the token and the
 * user, and how the DTOs decode loosely typed JSON. The base URL comes from the melbefen.baseUrl
 * system property, so each test sets it before creating its ApiClient. BackendStub serves real
 * request flows, while MockWebServer answers with scripted responses in the order they were
 * queued.
 */
package com.melbefen.mobile.data

import androidx.test.core.app.ApplicationProvider
import com.melbefen.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val stub = BackendStub()
    private val server = MockWebServer()
    /**
     * The token store lives in the application context and outlasts a single test, so stop()
     * clears it.
     */
    private val store = TokenStore(ApplicationProvider.getApplicationContext())

    @Before fun start() {
        stub.start()
        server.start()
        // By default clients go to the scripted server; a test points elsewhere by resetting the
        // property before building its client.
        System.setProperty("melbefen.baseUrl", server.url("/").toString())
    }

    @After fun stop() {
        System.clearProperty("melbefen.baseUrl")
        // Each shutdown runs inside runCatching so teardown goes on even if a server is already
        // stopped, as the stub is in the first test.
        runCatching { stub.stop() }
        runCatching { server.shutdown() }
        runBlocking { store.clear() }
    }

    private fun json(code: Int, body: String = "") = MockResponse().setResponseCode(code).setBody(body)

    /**
     * Runs [block] and returns the exception it threw; the !! fails the test if the call succeeds
     * instead.
     */
    private fun failure(block: suspend () -> Unit): Throwable =
        runBlocking { runCatching { block() }.exceptionOrNull()!! }

    @Test fun callMapsStatusesAndNetworkFailuresToApiException() {
        System.setProperty("melbefen.baseUrl", stub.baseUrl)
        val client = ApiClient()
        val repo = CrmRepository(client)
        val auth = AuthRepository(client, store)
        // Nobody is signed in yet, so a list call comes back as Unauthorized.
        assertTrue(failure { repo.trips() } is ApiException.Unauthorized)
        // Five wrong passwords each give Unauthorized, and the sixth attempt hits the rate limit
        // with its own message.
        repeat(5) { assertTrue(failure { auth.signIn("admin@melbefen.test", "sbagliata") } is ApiException.Unauthorized) }
        assertEquals("Troppi tentativi: riprova tra un minuto.", failure { auth.signIn("admin@melbefen.test", "sbagliata") }.message)
        runBlocking { auth.signIn("operatore@melbefen.test", "Operatore2026!") }
        // A delete of an unknown id passes the server's own message through.
        assertEquals("Record non trovato", failure { repo.deleteTrip("t-0") }.message)
        stub.stop()
        // With the stub stopped the connection fails, which maps to Network rather than to an HTTP
        // error.
        assertTrue(failure { repo.trips() } is ApiException.Network)
        // 403 and error bodies without a message: the stand-in sends neither
        System.setProperty("melbefen.baseUrl", server.url("/").toString())
        val other = CrmRepository(ApiClient())
        // Three replies are queued in order. The 403 with an error body shows that body's message,
        // while the bare 403 and the 502 with HTML fall back to fixed texts chosen by status.
        server.enqueue(json(403, """{"error":"Solo amministratori"}"""))
        server.enqueue(json(403))
        server.enqueue(json(502, "<html>Bad gateway</html>"))
        assertEquals("Solo amministratori", failure { other.trips() }.message)
        assertEquals("Non hai i permessi per questa operazione.", failure { other.trips() }.message)
        assertEquals("Errore del server, riprova.", failure { other.trips() }.message)
    }

    @Test fun cashMovementsPageUntilShortPageOrTotal() = runBlocking {
        // Builds a reply with n items, c1 to cn, and the given total; the tests pass 0 where no
        // total is reported.
        fun page(n: Int, total: Int) = json(200, """{"items":[${(1..n).joinToString(",") { """{"id":"c$it"}""" }}],"total":$total}""")
        val repo = CrmRepository(ApiClient())
        // no total reported: a full page, then a short one ends the loop
        server.enqueue(page(300, 0)); server.enqueue(page(5, 0))
        val all = repo.cashMovements()
        // The first page is full (300) and the second short (5), so paging stops after 305 items.
        // With no total reported, the count collected becomes the total.
        assertEquals(305, all.items.size); assertEquals(305, all.total)
        // Pages are numbered from 1, with 300 items per page.
        assertEquals("/api/list/cash-movements?page=1&page_size=300", server.takeRequest().path)
        assertEquals("/api/list/cash-movements?page=2&page_size=300", server.takeRequest().path)
        // the reported total is reached with a full page: no further request
        server.enqueue(page(300, 300))
        assertEquals(300, repo.cashMovements().total)
        // Two requests come from the first call and one from the second: a full page that already
        // reaches the reported total ends the paging.
        assertEquals(3, server.requestCount)
    }

    @Test fun signInTakesTheTokenFromTheHeaderAndTheUserFromTheSession() = runBlocking {
        val client = ApiClient()
        val auth = AuthRepository(client, store)
        // The sign-in reply carries the token in set-auth-token, and the next reply is the session
        // that names the user.
        server.enqueue(json(200, "{}").addHeader("set-auth-token", "tok-1"))
        server.enqueue(json(200, """{"user":{"id":"u1","name":"Anna Rossi","email":"anna@example.com"}}"""))
        val user = auth.signIn(" anna@example.com ", "pw")
        assertEquals("Anna Rossi", user.name)
        // The sign-in request goes out without Authorization, while the session request carries
        // the new bearer token.
        assertNull(server.takeRequest().getHeader("Authorization"))
        assertEquals("Bearer tok-1", server.takeRequest().getHeader("Authorization"))
        // Both the token and the user's name end up in the store.
        assertEquals("tok-1", store.read().token)
        assertEquals("Anna Rossi", store.read().userName)
        // a sign-in without the token header is an error, not a session
        server.enqueue(json(200, """{"user":{"id":"u1"}}"""))
        assertEquals("Login riuscito ma token mancante: riprova.", failure { auth.signIn("a", "b") }.message)
    }

    @Test fun flexSerializersAcceptTheShapesTheBackendSends() {
        val j = Json { ignoreUnknownKeys = true }
        val v = j.decodeFromString<VehicleDto>(
            """{"id":"v","year":"2019","currentKm":"","axles":3.0,"capacityKg":null,"costPerKm":"0.45","fuelConsumptionL100km":28}""")
        // Expected results: "2019" becomes 2019, "" becomes null, 3.0 becomes 3, null stays null,
        // "0.45" becomes 0.45 and 28 becomes 28.0.
        assertEquals(listOf(2019, null, 3, null, 0.45, 28.0), listOf(v.year, v.currentKm, v.axles, v.capacityKg, v.costPerKm, v.fuelConsumptionL100km))
        // An empty string and unparseable text both decode to null instead of failing.
        assertNull(j.decodeFromString<VehicleDto>("""{"id":"v","costPerKm":"","year":"abc"}""").let { it.costPerKm ?: it.year })
        val tariffs = """[{"name":"Base","amount":"12.5"}]"""
        assertEquals(12.5, j.decodeFromString<ClientDto>("""{"id":"c","tariffs":$tariffs}""").tariffs!![0].amount)
        // Tariffs may also arrive as a JSON string holding the array; encodeToString wraps it that
        // way, so the serializer has to decode the inner text.
        assertEquals("Base", j.decodeFromString<ClientDto>("""{"id":"c","tariffs":${Json.encodeToString(tariffs)}}""").tariffs!![0].name)
        // An empty string gives null tariffs.
        assertNull(j.decodeFromString<ClientDto>("""{"id":"c","tariffs":""}""").tariffs)
        val links = """[{"label":"CMR","url":"https://example.com/cmr"}]"""
        assertEquals("CMR", j.decodeFromString<TripDto>("""{"id":"t","externalLinks":$links}""").externalLinks[0].label)
        assertEquals("CMR", j.decodeFromString<TripDto>("""{"id":"t","externalLinks":${Json.encodeToString(links)}}""").externalLinks[0].label)
        // External links become an empty list, never null, both for null and for an empty string.
        assertEquals(emptyList<ExternalLink>(), j.decodeFromString<TripDto>("""{"id":"t","externalLinks":null}""").externalLinks)
        assertEquals(emptyList<ExternalLink>(), j.decodeFromString<TripDto>("""{"id":"t","externalLinks":""}""").externalLinks)
    }
}

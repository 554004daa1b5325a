// Stands in for the company's REST backend (the app's data/CrmApi.kt) and for Nominatim's /search:
// an in-memory HTTP server on 127.0.0.1, seeded from stubs/seed.json, for the tests and local runs.
// Sign-in hands out a bearer token (header set-auth-token); every api/ call needs it. The cookie
// ct_workspace picks the workspace, and records are kept per workspace. The seed's dates are moved
// to stand around today as they stand around its referenceDay.
package com.melbefen.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class HttpError(val status: Int, message: String) : Exception(message)

class Reply(val status: Int, val bytes: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

class Req(val method: String, val path: String, val query: Map<String, String>, val headers: Headers, val body: ByteArray) {
    val json: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(String(body)).jsonObject }.getOrDefault(JsonObject(emptyMap()))
    }
    val parts: Map<String, Part> by lazy { multipart(headers.getFirst("Content-Type"), body) }
    fun text(part: String) = parts[part]?.let { String(it.bytes) }
}

/** One workspace: its settings (name, display prefs, mailbox...) and its records by kind. */
class Ws(val id: String, var info: JsonObject) {
    private val tables = HashMap<String, LinkedHashMap<String, JsonObject>>()
    val seq = HashMap<String, Int>()
    fun all(kind: String): List<JsonObject> = tables[kind]?.values?.toList().orEmpty()
    fun get(kind: String, id: String?): JsonObject? = id?.let { tables[kind]?.get(it) }
    fun find(kind: String, id: String?): JsonObject = get(kind, id) ?: throw HttpError(404, "Record non trovato")
    fun put(kind: String, rec: JsonObject): JsonObject = rec.also { tables.getOrPut(kind) { LinkedHashMap() }[rec.str("id")!!] = it }
    fun remove(kind: String, id: String?): JsonObject = find(kind, id).also { tables[kind]!!.remove(id) }
}

class Call(val stub: BackendStub, val req: Req, val p: Map<String, String>, val user: JsonObject, val ws: Ws, val token: String) {
    val body get() = req.json
    fun q(name: String) = req.query[name]?.takeIf { it.isNotBlank() }
}

class BackendStub(private val port: Int = 0) {
    private val seed = Json.parseToJsonElement(File("stubs/seed.json").readText()).jsonObject.let {
        shiftDates(it, ChronoUnit.DAYS.between(LocalDate.parse(it.str("referenceDay")), LocalDate.now())) as JsonObject
    }
    val accounts = seed["accounts"]!!.jsonArray.map { it.jsonObject }.associateBy { it.str("id")!! }.toMutableMap()
    val workspaces = seed["workspaces"]!!.jsonArray.map { it.jsonObject }.associate { w ->
        w.str("id")!! to Ws(w.str("id")!!, JsonObject(w - "records" - "seq")).also { ws ->
            (w["records"] as? JsonObject)?.forEach { (kind, list) -> list.jsonArray.forEach { ws.put(kind, it.jsonObject) } }
            (w["seq"] as? JsonObject)?.forEach { (prefix, n) -> ws.seq[prefix] = n.str()!!.toInt() }
        }
    }
    val defaults: JsonObject = seed["defaults"]!!.jsonObject
    val files = HashMap<String, ByteArray>()
    private val sessions = HashMap<String, String>()
    private val failures = HashMap<String, MutableList<Long>>()
    private var counter = 0
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/"

    fun start(): BackendStub {
        pool = Executors.newFixedThreadPool(4)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
    }

    fun newId(kind: String) = "${kind.substringAfterLast('/').take(4)}-${++counter}-${UUID.randomUUID().toString().take(6)}"

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val req = Req(ex.requestMethod, ex.requestURI.path.trim('/'), query, ex.requestHeaders, ex.requestBody.readBytes())
            synchronized(this) { dispatch(req) }
        } catch (e: HttpError) {
            jsonReply(obj("error" to e.message), e.status)
        } catch (e: Exception) {
            jsonReply(obj("error" to (e.message ?: e.toString())), 500)
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    private fun dispatch(r: Req): Reply {
        // Only q and limit are read here, so Nominatim's other /search parameters, such as format,
        // countrycodes or addressdetails, change nothing in the answer.
        if (r.method == "GET" && r.path == "search") return jsonReply(nominatim(r.query["q"].orEmpty(), r.query["limit"]?.toIntOrNull() ?: 10))
        if (r.method == "POST" && r.path == "api/auth/sign-in/email") return signIn(r.json)
        val token = r.headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val user = sessions[token]?.let { accounts[it] } ?: throw HttpError(401, "Unauthorized")
        val cookie = r.headers["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.firstOrNull { it.startsWith("ct_workspace=") }?.substringAfter('=')
        val ws = workspaceOf(user, cookie)
        val segs = r.path.split('/')
        for ((pattern, handler) in routes) {
            val p = match(pattern, r.method, segs) ?: continue
            return when (val out = Call(this, r, p, user, ws, token).handler()) {
                is Reply -> out
                else -> jsonReply(toJson(out))
            }
        }
        throw HttpError(404, "Percorso sconosciuto: ${r.method} /${r.path}")
    }

    private fun match(pattern: String, method: String, segs: List<String>): Map<String, String>? {
        val (m, path) = pattern.split(' ')
        val ps = path.split('/')
        if (m != method || ps.size != segs.size) return null
        val out = HashMap<String, String>()
        for ((a, b) in ps.zip(segs)) if (a.startsWith('{')) out[a.trim('{', '}')] = b else if (a != b) return null
        return out
    }

    /** Wrong passwords are counted per email: the 5th within a minute and later ones get 429. */
    private fun signIn(b: JsonObject): Reply {
        val email = b.str("email").orEmpty().trim().lowercase()
        val now = System.currentTimeMillis()
        val recent = failures.getOrPut(email) { mutableListOf() }.apply { removeAll { now - it > 60_000 } }
        if (recent.size >= 5) throw HttpError(429, "Troppi tentativi")
        val user = accounts.values.firstOrNull { it.str("email")!!.lowercase() == email && it.str("password") == b.str("password") }
        if (user == null) {
            recent += now
            throw HttpError(401, "Email o password errati")
        }
        recent.clear()
        val token = UUID.randomUUID().toString()
        sessions[token] = user.str("id")!!
        return jsonReply(session(user, token), headers = mapOf("set-auth-token" to token))
    }

    fun session(user: JsonObject, token: String) =
        obj("user" to obj("id" to user["id"], "name" to user["name"], "email" to user["email"]), "session" to obj("token" to token))

    fun signOut(token: String) = sessions.remove(token)

    fun userWorkspaces(user: JsonObject) = user["workspaces"]!!.jsonArray.mapNotNull { workspaces[it.str()] }

    /** The cookie's workspace, or the first of the group it names, or else the user's first one. */
    private fun workspaceOf(user: JsonObject, cookie: String?): Ws {
        val mine = userWorkspaces(user)
        return mine.firstOrNull { it.id == cookie }
            ?: mine.firstOrNull { cookie == "group:${it.info.str("organizationId")}" } ?: mine.first()
    }

    fun nominatim(q: String, limit: Int): JsonArray = toJson(gazetteer(q).take(limit).map {
        // Each hit carries only lat, lon and display_name, plus a type that is always "city".
        // Nominatim's /search also returns fields such as place_id, osm_type, osm_id and
        // boundingbox, and it gives each place its own type.
        obj("lat" to it.second.toString(), "lon" to it.third.toString(), "display_name" to it.first, "type" to "city")
    }) as JsonArray
}

// ---------- JSON helpers ----------

fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun JsonObject.str(key: String): String? = this[key].str()
fun JsonObject.num(key: String): Double? = str(key)?.toDoubleOrNull()
fun JsonObject.with(vararg p: Pair<String, Any?>) = JsonObject(this + p.associate { it.first to toJson(it.second) })
fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to toJson(it.second) })

fun toJson(v: Any?): JsonElement = when (v) {
    null, Unit -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

fun jsonReply(el: JsonElement, status: Int = 200, headers: Map<String, String> = emptyMap()) =
    Reply(status, el.toString().toByteArray(), "application/json; charset=utf-8", headers)

private val DATE = Regex("""\d{4}-\d{2}-\d{2}""")
private val INSTANT = Regex("""\d{4}-\d{2}-\d{2}T[0-9:.]+Z""")
private val QUARTER = Regex("""(\d{4})-Q([1-4])""")

/** Moves every date, instant and quarter ("2026-Q4", by its first day) in [el] by [days]. */
private fun shiftDates(el: JsonElement, days: Long): JsonElement = when {
    el is JsonObject -> JsonObject(el.mapValues { shiftDates(it.value, days) })
    el is JsonArray -> JsonArray(el.map { shiftDates(it, days) })
    el !is JsonPrimitive || !el.isString -> el
    DATE.matches(el.content) -> JsonPrimitive(LocalDate.parse(el.content).plusDays(days).toString())
    INSTANT.matches(el.content) -> JsonPrimitive(Instant.parse(el.content).plus(days, ChronoUnit.DAYS).toString())
    else -> QUARTER.matchEntire(el.content)?.destructured?.let { (year, q) ->
        val day = LocalDate.of(year.toInt(), q.toInt() * 3 - 2, 1).plusDays(days)
        JsonPrimitive("${day.year}-Q${(day.monthValue + 2) / 3}")
    } ?: el
}

fun now(): String = Instant.now().toString()
fun today(): String = LocalDate.now().toString()
fun round2(x: Double) = Math.round(x * 100) / 100.0

/** Starts the stand-in on the port given as argument or -Dmelbefen.stubPort (default 8080) and blocks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("melbefen.stubPort")?.toInt() ?: 8080
    val stub = BackendStub(port).start()
    println("Backend stand-in on ${stub.baseUrl}")
    Thread.currentThread().join()
}

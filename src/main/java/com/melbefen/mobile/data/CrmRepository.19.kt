package com.melbefen.mobile.data

import android.content.Context
import com.melbefen.mobile.BuildConfig
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.Response

@OptIn(ExperimentalSerializationApi::class)
class CrmRepository(
    private val context: Context,
    private val sessionStore: SessionStore
) {
    /**
     * Unknown keys are skipped, and nulls or unknown enum values fall back to field defaults.
     * Nulls and defaults are left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = false
    }

    // ---------- attachments ----------

    suspend fun downloadAttachment(id: String): ByteArray {
        val response = call { getApi().downloadAttachment(id) }
        // A missing body becomes an empty array, indistinguishable from an empty file.
        return response.body()?.bytes() ?: ByteArray(0)
    }

    // ---------- signature requests ----------

    suspend fun signatureRequests(employeeId: String?, driverId: String?): List<SignatureRequestDto> {
        val response = call { getApi().listSignatureRequests(employeeId, driverId) }.body()
        return response?.items.orEmpty()
    }

    suspend fun createSignatureRequest(payload: JsonObject) {
        call { getApi().createSignatureRequest(payload) }
    }

    suspend fun cancelSignatureRequest(id: String) {
        call { getApi().cancelSignatureRequest(id) }
    }

    /** Evidence document of the signature request. */
    suspend fun signatureEvidence(id: String): ByteArray {
        val response = call { getApi().signatureEvidence(id) }
        return response.body()?.bytes() ?: ByteArray(0)
    }

    /** Signed document of the signature request. */
    suspend fun signatureSignedDocument(id: String): ByteArray {
        val response = call { getApi().signatureSignedDocument(id) }
        return response.body()?.bytes() ?: ByteArray(0)
    }

    // ---------- helpers ----------

    // Id of the object itself, otherwise the id of the first nested client/vehicle/driver/vendor object.
    private fun extractId(obj: JsonObject?): String? {
        obj ?: return null
        obj["id"]?.jsonPrimitive?.content?.let { return it }
        val nestedKeys = listOf("client", "vehicle", "driver", "vendor")
        // List order sets precedence when several nested objects carry an id.
        for (key in nestedKeys) {
            val nested = obj[key]
            if (nested is JsonObject) {
                nested["id"]?.jsonPrimitive?.content?.let { return it }
            }
        }
        return null
    }

    private suspend fun <T> body(block: suspend () -> Response<ListResponse<T>>): ListResponse<T> {
        // A missing body becomes an empty ListResponse, never null.
        return call(block).body() ?: ListResponse()
    }

    suspend fun geocode(query: String): GeocodeResult = withContext(Dispatchers.IO) {
        val q = java.net.URLEncoder.encode(query, "UTF-8")
        // Nominatim's usage policy asks for an identifying User-Agent, so the application id is
        // sent. limit=1 means only the best match comes back.
        val url = java.net.URL("https://nominatim.openstreetmap.org/search?format=json&limit=1&q=$q")
        val text = (url.openConnection() as java.net.HttpURLConnection).run {
            setRequestProperty("User-Agent", BuildConfig.APPLICATION_ID)
            connectTimeout = 8000; readTimeout = 8000
            // A non-2xx status makes inputStream throw; finally still disconnects.
            try { inputStream.bufferedReader().readText() } finally { disconnect() }
        }
        val arr = json.decodeFromString<kotlinx.serialization.json.JsonArray>(text)
        // An empty array means no match, reported as IOException so it fails like a network error.
        if (arr.isEmpty()) throw IOException("Indirizzo non trovato: $query")
        val first = arr[0].jsonObject
        // Nominatim sends lat and lon as quoted strings; double parses the content. A missing key
        // throws instead of yielding a default.
        GeocodeResult(
            lat = first["lat"]!!.jsonPrimitive.double,
            lng = first["lon"]!!.jsonPrimitive.double,
            displayName = first["display_name"]?.jsonPrimitive?.content ?: query
        )
    }
}

package com.melbefen.mobile.data

import java.io.IOException
import retrofit2.Response

/** Esegue la chiamata mappando Response HTTP e l'IOException su ApiException tipizzate. */
suspend fun <T> call(block: suspend () -> Response<T>): Response<T> {
    val res = try {
        block()
    } catch (_: IOException) {
        throw ApiException.Network()
    }
    if (res.isSuccessful) return res
    // errore: estrai un eventuale messaggio {"error":"..."} o {"message":"..."} dal body
    val msg = res.errorBody()?.string()?.let { b ->
        Regex(""""(?:error|message)"\s*:\s*"([^"]+)"""").find(b)?.groupValues?.get(1)
    }
    // Codes besides 401, 403 and 429 become Server; only Forbidden and Server carry the extracted
    // message.
    throw when (res.code()) {
        401 -> ApiException.Unauthorized()
        403 -> ApiException.Forbidden(msg)
        429 -> ApiException.RateLimited()
        else -> ApiException.Server(msg)
    }
}

/*
 * Builds one OkHttp client and a Retrofit CrmApi on top of it, and every request passes through an
 * interceptor that sets the User-Agent and Accept headers. When set, it also adds the bearer token
 * and the workspace cookie. The interceptor reads token and workspaceId each time a request is
 * sent, so changing them later affects all following calls without rebuilding the client.
 */
package com.melbefen.mobile.data

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

const val USER_AGENT = "FreightPortalApp/1.0 (Android)"
const val BASE_URL = "https://app.freight-portal.example/"

/**
 * Crea Retrofit/OkHttp con:
 *  - header Authorization Bearer (token in memoria)
 *  - cookie ct_workspace per il workspace scelto
 *  - User-Agent custom
 */
class ApiClient {

    /**
     * Volatile so a value written on one thread is seen by OkHttp's request threads; null leaves
     * the header out.
     */
    @Volatile var token: String? = null
    @Volatile var workspaceId: String? = null

    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    val okHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val original = chain.request()
            val builder = original.newBuilder()
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
            token?.let { builder.header("Authorization", "Bearer $it") }
            workspaceId?.let { builder.header("Cookie", "ct_workspace=$it") }
            chain.proceed(builder.build())
        }
        .build()

    val api: CrmApi = Retrofit.Builder()
        // The JVM system property melbefen.baseUrl points the app at another backend.
        .baseUrl(System.getProperty("melbefen.baseUrl", BASE_URL))
        .client(okHttp)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(CrmApi::class.java)
}

package com.melbefen.mobile.data

/**
 * Sessione: login/logout, ripristino della sessione al riavvio e lettura dei
 * permessi calcolati dal backend.
 */
class AuthRepository(private val client: ApiClient, private val store: TokenStore) {
    private val api get() = client.api

    /** Ripristina token + workspace dallo store nel client. */
    suspend fun restore(): StoredAuth {
        val s = store.read()
        client.token = s.token
        client.workspaceId = s.workspaceId
        return s
    }

    suspend fun signIn(email: String, password: String): SessionUser {
        val resp = call { api.signIn(SignInRequest(email.trim(), password)) }
        val token = resp.headers()["set-auth-token"]
            ?: throw ApiException.Server("Login riuscito ma token mancante: riprova.")
        // Set before the session fallback below, so that request carries the new token.
        client.token = token
        // Se la risposta di login non contiene l'utente, lo si legge dalla sessione.
        val user = resp.body()?.user
            ?: runCatching { call { api.getSession() }.body()?.user }.getOrNull()
        store.save(token, user?.name, user?.email)
        // If neither response has a user, the returned user holds the email as typed (untrimmed)
        // and an empty name.
        return user ?: SessionUser("", null, email)
    }

    suspend fun signOut() {
        // A failed server logout is ignored, so local credentials are still cleared.
        runCatching { api.signOut() }
        client.token = null
        client.workspaceId = null
        store.clear()
    }

    suspend fun currentSession(): SessionUser? = call { api.getSession() }.body()?.user

    suspend fun permissions(): PermissionsResponse =
        call { api.getPermissions() }.body() ?: PermissionsResponse()
}

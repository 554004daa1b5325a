/*
 * Sealed set of API failures, each carrying an Italian message ready to show the user.
 */
package com.melbefen.mobile.data

sealed class ApiException(override val message: String) : Exception(message) {
    class Unauthorized : ApiException("Sessione scaduta: effettua di nuovo il login.")
    /**
     * A null message falls back to the generic text; Server works the same way.
     */
    class Forbidden(msg: String?) : ApiException(msg ?: "Non hai i permessi per questa operazione.")
    class RateLimited : ApiException("Troppi tentativi: riprova tra un minuto.")
    class Server(msg: String?) : ApiException(msg ?: "Errore del server, riprova.")
    class Network : ApiException("Nessuna connessione: controlla la rete e riprova.")
}

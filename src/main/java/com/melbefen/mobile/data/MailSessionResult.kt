package com.melbefen.mobile.data

/**
 * Sealed, so a when over the result must cover all four outcomes; only Ready carries tokens.
 */
sealed class MailSessionResult {
    /** Mail provisionata. */
    data class Ready(
        val accessToken: String,
        val refreshToken: String,
        /** Email dell'account. */
        val email: String?,
    ) : MailSessionResult()
    /** L'utente loggato non ha ancora una mailbox. */
    data object NotProvisioned : MailSessionResult()
    /** Non autenticato all'app. */
    data object Unauthorized : MailSessionResult()
    data class Error(val message: String) : MailSessionResult()
}

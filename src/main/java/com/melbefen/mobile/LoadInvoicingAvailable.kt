package com.melbefen.mobile

/**
 * Disponibilità della funzionalità Fatturazione.
 * Best-effort: se la chiamata fallisce l'errore viene ignorato.
 */
suspend fun AppViewModel.loadInvoicingAvailable() {
    // On failure invoicingAvailable keeps its prior value rather than resetting.
    runCatching {
        invoicingAvailable.value = repo.invoicingAvailable()
    }
}

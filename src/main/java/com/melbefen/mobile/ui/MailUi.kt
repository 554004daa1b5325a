package com.melbefen.mobile.ui

/** Stato di apertura del client email interno. */
sealed interface MailUi {
    data object Loading : MailUi
    data object NeedsProvision : MailUi
    /**
     * Ready holds both access and refresh strings.
     */
    data class Ready(val access: String, val refresh: String) : MailUi
    data class Error(val message: String) : MailUi
}

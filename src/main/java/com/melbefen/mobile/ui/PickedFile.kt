package com.melbefen.mobile.ui

import android.net.Uri

/**
 * File scelto dall'utente, con nome e indicazione se è un'immagine.
 */
internal data class PickedFile(val uri: Uri, val name: String, val isImage: Boolean)

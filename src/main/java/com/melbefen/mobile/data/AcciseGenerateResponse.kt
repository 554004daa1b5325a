package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** La dichiarazione generata. */
@Serializable
data class AcciseGenerateResponse(val declaration: AcciseDeclarationDto? = null)

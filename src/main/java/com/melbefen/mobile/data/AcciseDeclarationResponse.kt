/*
 * Wraps one optional declaration, left null when the field is absent.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class AcciseDeclarationResponse(
    val declaration: AcciseDeclarationDto? = null
)

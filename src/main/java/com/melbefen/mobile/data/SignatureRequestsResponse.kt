/*
 * Wraps signature request items; a missing items field decodes as an empty list.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class SignatureRequestsResponse(
    val items: List<SignatureRequestDto> = emptyList()
)

/*
 * Serializable page of received rows; absent fields take the declared defaults.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class ReceivedListResponse(
    val rows: List<ReceivedRowDto> = emptyList(),
    val total: Int = 0,
    val pageSize: Int = 25
)

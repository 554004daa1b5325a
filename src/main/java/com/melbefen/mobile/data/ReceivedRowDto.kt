/*
 * Describes one received-document row decoded with kotlinx.serialization; only id must be present,
 * and every other field defaults to null when its key is absent.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * totalAmount is decoded by FlexDoubleSerializer instead of the default Double serializer.
 */
@Serializable
data class ReceivedRowDto(
    val id: String,
    val supplierName: String? = null,
    val number: String? = null,
    val docType: String? = null,
    val issueDate: String? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val totalAmount: Double? = null,
    val source: String? = null,
    val managementStatus: String? = null,
    val acubeUuid: String? = null,
    val preservationStatus: String? = null,
    val reconciledAt: String? = null,
)

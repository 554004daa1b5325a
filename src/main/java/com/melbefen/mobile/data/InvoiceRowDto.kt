/*
 * Holds one invoice row decoded with kotlinx.serialization: only id is required, and every other
 * property falls back to null when its key is missing from the input.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * The five numeric properties totalAmount, vatAmount, credited, withheld and residuo decode
 * through FlexDoubleSerializer rather than the built-in Double handling.
 */
@Serializable
data class InvoiceRowDto(
    val id: String,
    val number: String? = null,
    val series: String? = null,
    val docType: String? = null,
    val issueDate: String? = null,
    val clientId: String? = null,
    val clientName: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val totalAmount: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val vatAmount: Double? = null,
    val sdiStatus: String? = null,
    val sdiStatusAt: String? = null,
    val acubeUuid: String? = null,
    val paymentStatus: String? = null,
    val paymentDueDate: String? = null,
    val relatedInvoiceId: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val credited: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val withheld: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val residuo: Double? = null,
)

/*
 * Holds one cash movement record decoded with kotlinx.serialization. Only id is required; every
 * other property falls back to null when its key is absent, and amount is decoded through
 * FlexDoubleSerializer rather than the default Double decoder.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Dates, type, status and the related ids are kept as raw strings, and this class neither parses
 * nor checks them.
 */
@Serializable
data class CashMovementDto(
    val id: String,
    val movementDate: String? = null,
    val type: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val amount: Double? = null,
    val currency: String? = null,
    val description: String? = null,
    val referenceNumber: String? = null,
    val counterpartyType: String? = null,
    val counterpartyId: String? = null,
    val counterpartyName: String? = null,
    val categoryId: String? = null,
    val paymentMethodId: String? = null,
    val bankAccountId: String? = null,
    val relatedClientId: String? = null,
    val relatedVehicleId: String? = null,
    val vehicleExpenseKind: String? = null,
    val notes: String? = null,
    val dueDate: String? = null,
    val paymentStatus: String? = null,
    val source: String? = null,
    val relatedTripId: String? = null,
    val organizationId: String? = null,
    val dailySheetId: String? = null,
    val invoiceId: String? = null,
    val sourceType: String? = null,
    val sourceId: String? = null,
    val status: String? = null,
    val paidAt: String? = null,
    val isTransfer: Boolean? = null,
    val updatedAt: String? = null
)

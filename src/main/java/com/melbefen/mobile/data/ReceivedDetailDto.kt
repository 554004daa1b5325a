package com.melbefen.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dettaglio di una fattura ricevuta. Solo `id` e' obbligatorio, tutti gli
 * altri campi possono mancare nel JSON.
 */
@Serializable
data class ReceivedDetailDto(
    val id: String,

    @SerialName("supplierName") val supplierName: String? = null,
    @SerialName("supplierVat") val supplierVat: String? = null,
    @SerialName("supplierTaxCode") val supplierTaxCode: String? = null,

    @SerialName("docType") val docType: String? = null,
    @SerialName("number") val number: String? = null,

    @SerialName("issueDate") val issueDate: String? = null,
    @SerialName("sdiReceivedAt") val sdiReceivedAt: String? = null,
    @SerialName("currency") val currency: String? = null,

    // Gli importi passano per FlexDoubleSerializer.
    @SerialName("taxableAmount")
    @Serializable(with = FlexDoubleSerializer::class) val taxableAmount: Double? = null,
    @SerialName("vatAmount")
    @Serializable(with = FlexDoubleSerializer::class) val vatAmount: Double? = null,
    @SerialName("totalAmount")
    @Serializable(with = FlexDoubleSerializer::class) val totalAmount: Double? = null,

    @SerialName("source") val source: String? = null,

    @SerialName("acubeUuid") val acubeUuid: String? = null,

    @SerialName("status") val status: String? = null,
    @SerialName("preservationStatus") val preservationStatus: String? = null,
    @SerialName("managementStatus") val managementStatus: String? = null,

    @SerialName("notes") val notes: String? = null,
)

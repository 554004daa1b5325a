package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Fattura completa, con snapshot mittente/committente, righe, allegati e
 * campi pagamento.
 */
@Serializable
data class InvoiceDetailDto(
    val id: String,
    val number: String? = null,
    val series: String? = null,
    val docType: String? = null,
    val issueDate: String? = null,
    val currency: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val taxableAmount: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val vatAmount: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val stampDuty: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val totalAmount: Double? = null,
    val sdiStatus: String? = null,
    val sdiStatusAt: String? = null,
    val sdiError: String? = null,
    val acubeUuid: String? = null,
    val paymentStatus: String? = null,
    val paymentDueDate: String? = null,
    val paidAt: String? = null,
    val notes: String? = null,
    val splitPayment: Boolean? = null,
    val senderSnapshot: InvoicePartyDto? = null,
    val recipientSnapshot: InvoicePartyDto? = null,
    val lines: List<InvoiceLineDto> = emptyList(),
    val attachments: List<InvoiceAttachmentDto> = emptyList(),
)

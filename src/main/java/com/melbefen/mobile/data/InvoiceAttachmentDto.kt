package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** Allegato di una fattura. */
@Serializable
data class InvoiceAttachmentDto(
    val id: String,
    val filename: String? = null,
    val originalFilename: String? = null,
    @Serializable(FlexIntSerializer::class)
    val sizeBytes: Int? = null,
    val mimeType: String? = null,
    val attachToXml: Boolean? = null,
)

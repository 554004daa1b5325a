/*
 * Holds an existing declaration for kotlinx.serialization; only id is required, and the other
 * fields decode to null when absent.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class AcciseExistingDeclaration(
    val id: String,
    val declarationNumber: String? = null,
    val status: String? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val totalRebateAmountEur: Double? = null
)

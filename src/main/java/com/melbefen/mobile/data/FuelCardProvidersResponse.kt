/*
 * Decodes a list of fuel card providers, empty when the field is absent.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelCardProvidersResponse(val items: List<FuelCardProviderDto> = emptyList())

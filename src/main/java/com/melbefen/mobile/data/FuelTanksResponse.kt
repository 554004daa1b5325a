/*
 * Tank list reply; a missing tanks field decodes to an empty list.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelTanksResponse(val tanks: List<FuelTankDto> = emptyList())

/*
 * Serializable option that needs an id; name and vendorType default to null when absent.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkshopOption(val id: String, val name: String? = null, val vendorType: String? = null)

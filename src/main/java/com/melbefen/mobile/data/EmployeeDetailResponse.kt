/*
 * Serializable wrapper whose employee defaults to null when the key is absent.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeDetailResponse(val employee: EmployeeDto? = null)

/*
 * Reply to a declaration patch; declaration is null when the field is absent.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class AcciseDeclarationPatchResponse(val declaration: AcciseDeclarationDto? = null)

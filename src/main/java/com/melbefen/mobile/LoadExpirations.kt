/*
 * Fetches expirations from repo, returning the list response with no mapping.
 */
package com.melbefen.mobile

import com.melbefen.mobile.data.ExpirationDto
import com.melbefen.mobile.data.ListResponse

suspend fun AppViewModel.loadExpirations(): ListResponse<ExpirationDto> = repo.expirations()

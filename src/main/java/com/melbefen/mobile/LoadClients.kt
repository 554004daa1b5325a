/*
 * Fetches the client list from repo and returns the list response unchanged.
 */
package com.melbefen.mobile

import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.ListResponse

suspend fun AppViewModel.loadClients(): ListResponse<ClientDto> = repo.clients()

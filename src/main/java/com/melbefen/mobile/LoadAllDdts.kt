/*
 * Fetches the DDT list from repo, returning an empty list if the call throws.
 */
package com.melbefen.mobile

import com.melbefen.mobile.data.DdtListItem

suspend fun AppViewModel.loadAllDdts(): List<DdtListItem> {
    return runCatching { repo.ddts() }.getOrElse { emptyList() }
}

/*
 * Wraps DdtsCardContent in an AppCard as an extension on LazyItemScope, so the linked-DDT card can
 * sit as one item of a lazy list. Every argument is passed through unchanged, so the caller keeps
 * the busy, infoMessage and showNewDdt states.
 */
package com.melbefen.mobile.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.DdtListItem
import kotlinx.coroutines.CoroutineScope

/** Card "DDT collegati" con elenco + pulsante "Nuovo DDT". */
@Composable
internal fun LazyItemScope.DdtsItem(
    ddts: List<DdtListItem>,
    canDdt: Boolean,
    scope: CoroutineScope,
    context: Context,
    vm: AppViewModel,
    busy: MutableState<Boolean>,
    infoMessage: MutableState<String?>,
    showNewDdt: MutableState<Boolean>,
) {
    AppCard { DdtsCardContent(ddts, canDdt, scope, context, vm, busy, infoMessage, showNewDdt) }
}

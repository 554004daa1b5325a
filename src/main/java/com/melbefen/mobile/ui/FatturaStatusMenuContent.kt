/*
 * Builds clickable items for a status dropdown from REC_STATUS pairs of value and label, comparing
 * each value with dto.managementStatus. A click closes the menu through statusMenu and, only for a
 * different value, launches updateManagementStatus on the given scope, passing along busy and
 * reloadTick.
 */
package com.melbefen.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ReceivedDetailDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Voci del menu a tendina dello stato gestionale (la prima voce di REC_STATUS è esclusa);
 *  la voce corrispondente allo stato attuale mostra un segno di spunta. */
@Composable
internal fun ColumnScope.FatturaStatusMenuContent(
    dto: ReceivedDetailDto,
    scope: CoroutineScope,
    model: AppViewModel,
    id: String,
    context: Context,
    statusMenu: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    reloadTick: MutableIntState,
) {
    // Each entry destructures into the stored value v and its display label.
    REC_STATUS.drop(1).forEach { (v, label) ->
        val onClick = remember(dto, v, scope, model, id, context) {
            {
                // The menu closes before the comparison, so picking the current status only
                // dismisses it without any update call.
                statusMenu.value = false
                if (dto.managementStatus != v) {
                    // The update runs inside a coroutine launched on scope rather than inside the
                    // click handler itself.
                    scope.launch { updateManagementStatus(model, id, v, busy, reloadTick, context) }
                }
            }
        }
        // The click lambda is remembered with dto among its keys, so a reloaded dto yields a
        // handler that compares against the fresh status.
        DropdownMenuItem(
            text = { Text(label) },
            onClick = onClick,
            trailingIcon = if (dto.managementStatus == v) ({
                // A null content description means accessibility services do not announce this
                // check mark.
                Icon(Icons.Outlined.CheckCircle, null)
            }) else null,
        )
    }
}

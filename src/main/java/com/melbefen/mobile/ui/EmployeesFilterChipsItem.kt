/*
 * Renders a horizontally scrolling row of role, status and branch filter chips inside a lazy list
 * item. Each chip reads and writes a MutableState list owned by the caller. The caller also
 * decides, through anyFilter, whether a reset control appears, and tapping it empties all three
 * lists.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

@Composable
internal fun LazyItemScope.EmployeesFilterChipsItem(
    roleOptions: List<String>, roleFilter: MutableState<List<String>>,
    statusOptions: List<String>, statusFilter: MutableState<List<String>>,
    branchOptions: List<String>, branchFilter: MutableState<List<String>>,
    anyFilter: Boolean
) {
    // Horizontal scrolling lets the chips and the reset control grow wider than the screen instead
    // of being clipped.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A chip is drawn only when there are at least two options; a single role leaves nothing
        // to choose, so no role chip appears.
        if (roleOptions.size > 1) EmpFilterChip("Ruolo", roleOptions, roleFilter.value, { roleLabel(it) }, { roleFilter.value = it })
        if (statusOptions.size > 1) EmpFilterChip("Stato", statusOptions, statusFilter.value, { statusLabel(it) }, { statusFilter.value = it })
        // Branch values are shown as they are, without the label mapping used for roles and
        // statuses.
        if (branchOptions.size > 1) EmpFilterChip("Filiale", branchOptions, branchFilter.value, { it }, { branchFilter.value = it })
        // anyFilter is passed in, not derived here from the three lists.
        if (anyFilter) {
            // One click writes an empty list to each of the three filter states.
            Row(Modifier.clip(CircleShape).clickableText { roleFilter.value = emptyList(); statusFilter.value = emptyList(); branchFilter.value = emptyList() }
                .padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Cancel, null, Modifier.size(14.dp), tint = Brand.red)
                Text("Azzera", color = Brand.red, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

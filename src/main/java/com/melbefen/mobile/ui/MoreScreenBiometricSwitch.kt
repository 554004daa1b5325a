/*
 * Draws one settings row: a navy fingerprint icon, a "Blocco app" label and a switch whose checked
 * state comes from the caller's biometric State. Toggling the switch hands the requested value to
 * the view model and changes nothing locally.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.ui.theme.Brand

/**
 * The switch is controlled. It shows only biometric.value and, because that value is read during
 * composition, it redraws when that State changes. Its weight(1f) label fills the spare width so
 * the switch sits at the row's end.
 */
@Composable
internal fun MoreScreenBiometricSwitch(
    vm: AppViewModel,
    biometric: State<Boolean>,
) {

    /* ── Blocco app con biometria/PIN ── */
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, content = {
        Icon(Icons.Filled.Fingerprint, null, Modifier.size(22.dp), tint = Brand.navy)
        Spacer(Modifier.width(14.dp))
        Text("Blocco app", Modifier.weight(1f), color =Brand.ink, fontSize = 16.sp)
        Switch(biometric.value, { vm.setBiometricLock(it) }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Brand.navy))
    })
}

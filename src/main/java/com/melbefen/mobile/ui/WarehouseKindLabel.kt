/*
 * Draws a small section heading in a lazy list, showing the given kind label in upper case with
 * the brand's subtle color.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

import java.util.Locale

internal class WarehouseKindLabel(
    private val kindLbl: String,
) {
    /**
     * The label is upper-cased with the Italian locale so the result does not depend on the
     * device's default locale.
     */
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) { Text(kindLbl.uppercase(Locale.ITALIAN), color = Brand.subtle, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = .5.sp, modifier = Modifier.padding(top = 4.dp)) }
}

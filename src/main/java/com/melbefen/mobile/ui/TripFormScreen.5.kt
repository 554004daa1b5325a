package com.melbefen.mobile.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.data.TariffDto
import com.melbefen.mobile.ui.theme.Brand
import java.util.Locale
import kotlin.Pair

private fun tariffUnitLabel(tr: TariffDto): String {
    // A null type and any unrecognised type both fall back to the flat-rate label.
    val unit = when (tr.type ?: "forfait") {
        "per_km" -> "€/km"; "per_kg" -> "€/kg"; "per_ton" -> "€/t"
        "per_pallet" -> "€/pallet"; "per_hour" -> "€/h"; "per_m3" -> "€/m³"
        else -> "€ forfait"
    }
    // When rangeTo is null, km serves as the upper bound, and both ends are truncated by toInt.
    // For example, rangeFrom 10.5 and km 50.0 give "da 10 fino a 50". With neither bound set, the
    // parentheses are omitted.
    val range = listOfNotNull(tr.rangeFrom?.let { "da ${it.toInt()}" }, (tr.rangeTo ?: tr.km)?.let { "fino a ${it.toInt()}" }).joinToString(" ")
    // A missing amount is shown as 0.0.
    return "${tr.amount ?: 0.0} $unit${if (range.isNotBlank()) " ($range)" else ""}"
}

@Composable
fun FormSection(title: String, content: @Composable () -> Unit) {
    // A fixed Italian locale keeps the heading's casing independent of the device locale.
    Text(title.uppercase(Locale.ITALIAN), color = Brand.subtle, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp, modifier = Modifier.padding(vertical = 8.dp))
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, Brand.line, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Brand.card),
        elevation = CardDefaults.cardElevation(0.dp)
    ) { Column(modifier = Modifier.padding(14.dp)) { content() } }
}

@Composable
fun EntityPickerField(label: String, options: List<Pair<String, String>>, value: String?, onValueChange: (String?) -> Unit, clearable: Boolean = false, onCreate: (() -> Unit)? = null) {
    CTEntityPicker(label, options, value, onValueChange, clearable, onCreate)
}

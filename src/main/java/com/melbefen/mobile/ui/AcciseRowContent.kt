/*
 * Renders one summary card for a trimester's excise data. The header shows the formatted
 * trimester, an optional deadline and a status pill, then a divider, then a stats row with import
 * count, liters, spend and an optional rebate, ending in a chevron. Aggregated figures come from
 * row. Declaration status and rebate come from the nullable period, so a missing period yields the
 * "Da generare" pill and no rebate column.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.data.AccisePeriodResponse
import com.melbefen.mobile.ui.theme.Brand

/**
 * Stateless composable: it remembers nothing and sets no click handler, so it redraws purely from
 * the two arguments on each recomposition.
 */
@Composable
internal fun AcciseRowContent(
    period: AccisePeriodResponse?,
    row: TrimAgg
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = acciseFormatTrimester(row.trimester),
                    color = Brand.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The deadline line appears only when accDeadlineString returns non-null;
                // otherwise the header column holds just the trimester title.
                accDeadlineString(row.trimester)?.let { deadline ->
                    Text(
                        text = "Scadenza $deadline",
                        color = Brand.subtle,
                        fontSize = 11.sp
                    )
                }
            }
            // A null period and a period without an existing declaration are treated alike: both
            // fall through to the neutral "Da generare" pill.
            val existing = period?.existingDeclaration
            if (existing != null) {
                // Label and color are both derived from the same status value, so the pill text
                // and tint always match.
                StatusPill(
                    text = accDeclStatusLabel(existing.status),
                    color = accDeclStatusColor(existing.status)
                )
            } else {
                StatusPill(text = "Da generare", color = Brand.subtle)
            }
        }

        HorizontalDivider(color = Brand.line)

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            AccStat(label = "Import", value = "${row.numImports} CSV")
            AccStat(label = "Litri", value = accLiters0(row.liters))
            AccStat(label = "Speso", value = formatEuro(row.amount))
            // The weighted spacer pushes the rebate column and chevron to the trailing edge after
            // the three fixed stats.
            Spacer(Modifier.weight(1f))
            val totalRebateAmount = period?.totalRebateAmount
            // The rebate column is omitted only when the total is null, so a zero still renders.
            // For example, 0.0 shows in the subtle color and 12.5 shows in green.
            if (totalRebateAmount != null) {
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = "Rimborso",
                        color = Brand.subtle,
                        fontSize = 11.sp
                    )
                    Text(
                        text = formatEuro(totalRebateAmount),
                        color = if (totalRebateAmount > 0.0) Brand.green else Brand.subtle,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Decorative chevron whose null contentDescription lets accessibility services skip
            // it.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Brand.subtle
            )
        }
    }
}

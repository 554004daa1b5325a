/*
 * Draws one employee row in Compose: a tinted circle with initials, a column with the full name
 * and a detail line, then an optional car icon and a trailing chevron. All employee text comes
 * from the EmployeeDto given at construction, so showing different data needs a new instance.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.data.EmployeeDto
import com.melbefen.mobile.ui.theme.Brand

import java.util.Locale

internal class EmployeeRowContent(
    private val dto: EmployeeDto,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .background(Brand.blue.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Takes the first character of each name, upper-cased with Locale.ROOT so the
                // result does not depend on the device locale, and skips empty names. For example,
                // "anna" and "" give "A"; if both names are empty the joined text is blank and
                // ifBlank supplies "D".
                val initialsText = listOf(dto.firstName, dto.lastName)
                    .mapNotNull { it.firstOrNull()?.toString()?.uppercase(Locale.ROOT) }
                    .joinToString("")
                    .ifBlank { "D" }
                Text(
                    text = initialsText,
                    color = Brand.navy,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // weight(1f) gives this column the width left after the avatar and icons, so long
            // names ellipsize instead of pushing the icons off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = dto.fullName,
                    color = Brand.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A non-blank qualification wins; a null or whitespace-only qualification falls
                // back to the role label.
                val line1 = dto.qualification?.takeIf { it.isNotBlank() }?.let { qualificationLabel(it) } ?: roleLabel(dto.roleType)
                val line2 = dto.phone?.takeIf { it.isNotBlank() }
                // Null parts drop out before joining, so a single part shows with no separator;
                // the dash appears only when the joined text is blank.
                Text(
                    text = listOfNotNull(line1, line2).joinToString(" · ").ifBlank { "—" },
                    color = Brand.subtle,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // The car icon appears only for employees flagged as also driving; its null
            // contentDescription marks it as decorative for accessibility services.
            if (dto.isAlsoDriver) {
                Icon(
                    imageVector = Icons.Filled.DirectionsCar,
                    contentDescription = null,
                    tint = Brand.gold,
                    modifier = Modifier.size(15.dp),
                )
            }
            Icon(
                imageVector = Icons.AutoMirrored.Filled.NavigateNext,
                contentDescription = null,
                tint = Brand.subtle,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/*
 * Draws one bottom navigation item per Tab entry, in enum order, inside the caller's RowScope. It
 * shares two states with the rest of the screen: the current tab and an optional sub-screen.
 * Clicking an item sets the tab and clears the sub-screen, so an item shows as highlighted only
 * while no sub-screen is open over it.
 */
package com.melbefen.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.melbefen.mobile.ui.theme.Brand

internal class NavigationBarContent(
    private val tabState: MutableState<Tab>,
    private val subState: MutableState<SubScreen?>,
) {

    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // Icons are chosen by an exhaustive when with no else branch, so adding a Tab entry will
        // not compile until it gets an icon here.
        Tab.entries.forEach { tab ->
            val iconVector = when (tab) {
                Tab.HOME -> Icons.Filled.Home
                Tab.TRIPS -> Icons.Filled.LocationOn
                Tab.VEHICLES -> Icons.Filled.LocalShipping
                Tab.EXPIRATIONS -> Icons.Filled.Event
                Tab.MORE -> Icons.Filled.MoreHoriz
            }

            // For example, on TRIPS with a sub-screen open, no item is selected, not even TRIPS;
            // tapping TRIPS then clears the sub-screen and returns to the tab's root.
            val selected = tabState.value == tab && subState.value == null

            scope.NavigationBarItem(
                selected = selected,
                onClick = {
                    tabState.value = tab
                    subState.value = null
                },
                icon = tabIcon(iconVector, tab),
                label = tabLabel(tab),
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Brand.navy,
                    unselectedIconColor = Brand.subtle,
                    selectedTextColor = Brand.navy,
                    unselectedTextColor = Brand.subtle,
                    indicatorColor = Brand.gold.copy(alpha = 0.2f),
                ),
            )
        }

    }
}

/*
 * Cross-fades the main screen's body whenever the selected tab changes, passing the shared tab and
 * sub-screen states on to MainScaffoldTabContent.
 */
package com.melbefen.mobile

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PullToRefreshContent(
    private val tabState: MutableState<Tab>,
    private val vm: AppViewModel,
    private val subState: MutableState<SubScreen?>,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {

        // The animation is keyed only on the tab, so changing the sub-screen alone starts no fade.
        // During a transition, the lambda runs for both the old and the new tab, and t is the tab
        // being drawn.
        AnimatedContent(
            targetState = tabState.value,
            transitionSpec = {
                fadeIn() togetherWith fadeOut()
            },
            label = "tab",
        ) { t ->
            MainScaffoldTabContent(
                vm = vm,
                tabState = tabState,
                subState = subState
            )(this, t)
        }

    }
}

/*
 * Wraps ScartateBanner as a lazy-list item, passing the scartate count and a tap action that opens
 * the "emesse" section labelled "Fatture emesse".
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ScartateBannerItem(
    private val scartate: Int,
    private val onOpenSezione: (sezione: String, label: String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        ScartateBanner(scartate) { onOpenSezione("emesse", "Fatture emesse") }
    }
}

package com.melbefen.mobile.ui

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult

/**
 * Mette in pausa e distrugge la WebView quando il composable esce.
 */
private class GryonMailWebViewDispose(
    private val webView: WebView,
) : DisposableEffectResult {
    /**
     * Pauses before destroying; the WebView must not be used after this.
     */
    override fun dispose() {
        webView.onPause()
        webView.destroy()
    }
}

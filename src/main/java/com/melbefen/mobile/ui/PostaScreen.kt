/*
 * Shows the mail section: it asks the view model for a mail session, then embeds the webmail in a
 * WebView, shows a card to create the mailbox, or shows an error or permission message.
 * PostaScreen keeps a small state machine in state, which is refetched whenever the active
 * workspace, the caller's reloadTick or the local internalTick changes; every retry path just
 * increments internalTick. WebmailContainer and GryonMailWebView build one WebView per
 * access/refresh pair and load a host page whose iframe carries the tokens in its URL fragment.
 * Loading and main-frame failures are reported back up as Compose state, while non-web schemes and
 * tapped links to other hosts go to other apps through openExternal.
 */
package com.melbefen.mobile.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.MailSessionResult
import com.melbefen.mobile.ui.theme.Brand
import kotlinx.coroutines.launch
import androidx.compose.runtime.collectAsState

/**
 * Posta: la webmail è incorporata dentro il gestionale tramite una WebView.
 * La sessione della casella si ottiene da [AppViewModel.mailSession]; se la
 * casella non esiste ancora si mostra la card di attivazione.
 */
@Composable
fun PostaScreen(vm: AppViewModel, reloadTick: Int = 0) {
    // activeWs is a key of the session effect below, so switching workspace fetches the session
    // again.
    val activeWs by vm.activeWorkspaceValue.collectAsState()
    val activeWsName by vm.activeWorkspaceName.collectAsState()
    val perms by vm.permissions.collectAsState()
    // Finché i permessi non sono ancora caricati (null) la sezione resta
    // visibile; a permessi caricati serve mail:read.
    val canRead = perms == null || vm.can("mail:read")
    // La creazione della casella richiede permessi caricati e mail:write;
    // senza, mostriamo solo un messaggio.
    val canWrite = perms != null && vm.can("mail:write")
    // internalTick exists only to restart the LaunchedEffect; each child's retry or provisioned
    // callback increments it.
    var internalTick by remember { mutableIntStateOf(0) }
    var state by remember { mutableStateOf<MailUi>(MailUi.Loading) }

    // Reruns mailSession when any of the three keys changes; the run for the previous keys is
    // cancelled, so an older run does not go on to overwrite state.
    LaunchedEffect(activeWs, reloadTick, internalTick) {
        // Resetting to Loading first makes a retry show the spinner, and removes the old error or
        // WebView while the request runs.
        state = MailUi.Loading
        // Maps each MailSessionResult to a UI state; Unauthorized gets a fixed re-login message
        // instead of text from the result.
        state = when (val r = vm.mailSession()) {
            is MailSessionResult.Ready -> MailUi.Ready(r.accessToken, r.refreshToken)
            MailSessionResult.NotProvisioned -> MailUi.NeedsProvision
            MailSessionResult.Unauthorized -> MailUi.Error("Sessione scaduta: effettua di nuovo il login.")
            is MailSessionResult.Error -> MailUi.Error(r.message)
        }
    }

    // The permission check comes after the effect, so the session is still requested when
    // mail:read is missing; only the rendering is replaced.
    if (!canRead) { NoMailPermission(); return }
    when (val s = state) {
        MailUi.Loading -> LoadingState("Apro la posta…")
        is MailUi.Ready -> WebmailContainer(s.access, s.refresh) { internalTick++ }
        // The workspace name, or an empty string when there is none, seeds the company name field.
        MailUi.NeedsProvision ->
            MailboxSetupCard(vm, canWrite, activeWsName.orEmpty()) { internalTick++ }
        is MailUi.Error -> ErrorState(s.message) { internalTick++ }
    }
}

@Composable
private fun WebmailContainer(access: String, refresh: String, onReload: () -> Unit) {
    // Both flags are keyed on the tokens, so a new session starts as loading and not failed.
    var webLoading by remember(access, refresh) { mutableStateOf(true) }
    var webFailed by remember(access, refresh) { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(Brand.card), contentAlignment = Alignment.TopStart) {
        // Once failed, the WebView leaves composition and is destroyed; onReload restarts the
        // parent's fetch, and when the parent passes through Loading this container leaves
        // composition and its flags start over.
        if (webFailed) {
            ErrorState("Impossibile caricare la Posta. Controlla la connessione e riprova.", onReload)
        } else {
            GryonMailWebView(
                access = access,
                refresh = refresh,
                onLoadingChange = { webLoading = it },
                onError = { webFailed = true; webLoading = false },
                modifier = Modifier.fillMaxSize(),
            )
            // The spinner is drawn over the WebView in the same Box, so the page keeps loading
            // underneath it.
            if (webLoading) LoadingState("Apro la posta…")
        }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun GryonMailWebView(
    access: String,
    refresh: String,
    onLoadingChange: (Boolean) -> Unit,
    onError: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // canGoBack has no remember keys, so it outlives a WebView swap; it is refreshed from the view
    // on page finish and on history updates, and it enables the BackHandler.
    val canGoBack = remember { mutableStateOf(false) }
    // A new WebView is built only when the tokens change; the DisposableEffect keyed on it pauses
    // and destroys the old one.
    val webView = remember(access, refresh) {
        WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            // Appends an app marker to the default user agent instead of replacing it.
            settings.userAgentString = "${settings.userAgentString} MelbeFenApp/1.0 (Android)"
            // The webmail runs in an iframe on a different origin from the host page's base URL,
            // so this view accepts third-party cookies.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            setBackgroundColor(android.graphics.Color.WHITE)
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    onLoadingChange(true)
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    onLoadingChange(false)
                    canGoBack.value = view.canGoBack()
                }

                // History can also change without a full page load, so the back state is checked
                // again here as well.
                override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                    canGoBack.value = view.canGoBack()
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Only main-frame failures switch to the error screen; a failing iframe or
                    // subresource is not the main frame and leaves the page as it is.
                    if (request.isForMainFrame) {
                        onLoadingChange(false)
                        onError()
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url
                    // A missing scheme becomes an empty string, which is not a web scheme, so such
                    // URLs are also handed to openExternal.
                    val scheme = url.scheme?.lowercase() ?: ""
                    // mailto:, tel:, ecc.: li affidiamo al sistema (app email/telefono).
                    if (scheme != "http" && scheme != "https" && scheme != "about") {
                        openExternal(context, url)
                        return true
                    }
                    val host = url.host?.lowercase() ?: ""
                    // Matches the webmail host itself or any of its subdomains; no host at all
                    // becomes an empty string and counts as external.
                    val internal = host == "webmail.example" || host.endsWith(".webmail.example")
                    // Link esterni aperti con un tocco utente: browser di sistema.
                    if (request.hasGesture() && !internal) {
                        openExternal(context, url)
                        return true
                    }
                    // Returning false lets the WebView load the URL itself: internal web links,
                    // and any navigation without a user gesture, such as redirects, even when it
                    // goes to another host.
                    return false
                }
            }
        }
    }

    // Keyed on the WebView, so the host page is loaded once for each view that is created.
    LaunchedEffect(webView) {
        // Escaping keeps the src attribute intact, and the HTML parser turns the entities back
        // before the iframe loads. For example, access=a&refresh=b is written as
        // access=a&amp;refresh=b. The & must be replaced before the quote; in the other order the
        // & inside &quot; would be escaped again.
        val src = "https://app.webmail.example/embed#access=$access&refresh=$refresh"
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
        val hostHtml = """
            <!doctype html><html><head>
            <meta name="viewport" content="width=device-width, initial-scale=1, viewport-fit=cover">
            <style>html,body{margin:0;padding:0;height:100%;background:#ffffff}iframe{border:0;width:100%;height:100%;display:block}</style>
            </head><body><iframe src="$src" allow="clipboard-write; clipboard-read"></iframe></body></html>
        """.trimIndent()
        // Loads the wrapper markup from a string; the https base URL becomes the origin of the
        // host page, and the history URL is left null.
        webView.loadDataWithBaseURL("https://app.azienda.example", hostHtml, "text/html", "utf-8", null)
    }

    // Riprende la WebView quando entra in composizione; all'uscita, o quando una nuova la sostituisce,
    // la ferma e la distrugge.
    DisposableEffect(webView) {
        webView.onResume()
        onDispose { webView.onPause(); webView.destroy() }
    }

    // Back navigates the WebView history only while there is history; otherwise the press falls
    // through to other back handlers.
    BackHandler(enabled = canGoBack.value) { webView.goBack() }

    // AndroidView runs its factory once: the key puts a new WebView in place of the old one.
    key(webView) { AndroidView(factory = { webView }, modifier = modifier) }
}

/**
 * NEW_TASK lets the activity start from a non-Activity context; any exception, for example when no
 * app handles the URI, is swallowed, so the tap then does nothing.
 */
private fun openExternal(context: Context, uri: Uri) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (_: Exception) {
    }
}

/**
 * Card per chi non ha ancora una casella: qui la si attiva. L'indirizzo
 * viene generato dal nome dell'azienda, chiesto in un campo precompilato
 * col nome del workspace attivo.
 */
@Composable
private fun MailboxSetupCard(
    vm: AppViewModel,
    canWrite: Boolean,
    initialRagioneSociale: String,
    onProvisioned: () -> Unit,
) {
    // The scope belongs to this card, so a provisioning call still running when the card leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    // Saveable, so the typed name survives recreation; the initial value only seeds the first
    // composition, and later workspace name changes do not overwrite it.
    var ragioneSociale by rememberSaveable { mutableStateOf(initialRagioneSociale) }
    var creating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().background(Brand.background).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Brand.navy.copy(alpha = 0.08f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.MarkEmailUnread, null, Modifier.size(24.dp), tint = Brand.navy)
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text("Attiva la casella aziendale", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Brand.ink)
                        Text("Una email professionale @azienda.example con il nome della tua azienda, dentro il gestionale.",
                            fontSize = 12.sp, color = Brand.subtle)
                    }
                }
                HorizontalDivider(thickness = 1.dp, color = Brand.line)
                if (canWrite) {
                    CTTextField("Nome dell'azienda", ragioneSociale, { ragioneSociale = it }, placeholder = "Es. Alfa Logistica S.r.l.")
                    error?.let { Text(it, fontSize = 13.sp, color = Brand.red) }
                    // The button is enabled only when the trimmed name has at least two
                    // characters, so " A " trims to "A" and stays disabled.
                    CTPrimaryButton(
                        if (creating) "Attivazione…" else "Crea la mia casella",
                        {
                            // Ignores taps while a request is running; creating also puts the
                            // button into its loading look.
                            if (creating) return@CTPrimaryButton
                            creating = true
                            error = null
                            scope.launch {
                                // runCatching turns a thrown exception into onFailure. A result
                                // with success false shows its own error, or a default text when
                                // that is null. Success calls onProvisioned, which makes the
                                // parent fetch the session again.
                                runCatching { vm.provisionMailbox(ragioneSociale) }
                                    .onSuccess { r -> if (r.success) onProvisioned() else error = r.error ?: "Attivazione della casella non riuscita." }
                                    .onFailure { error = it.message ?: "Attivazione della casella non riuscita." }
                                // Cleared after either outcome, once the callbacks above have run.
                                creating = false
                            }
                        },
                        enabled = ragioneSociale.trim().length >= 2,
                        loading = creating,
                    )
                    Text("L'indirizzo viene generato dal nome dell'azienda (es. alfalogisticasrl@azienda.example).",
                        fontSize = 11.sp, color = Brand.subtle)
                } else {
                    // Users without mail:write, or whose permissions are still loading, see only
                    // this request to an administrator.
                    Text(
                        "Chiedi a un amministratore del workspace di attivare la casella aziendale.",
                        fontSize = 15.sp,
                        color = Brand.subtle,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * PostaScreen shows this instead of everything else once permissions are loaded and mail:read is
 * missing.
 */
@Composable
private fun NoMailPermission() = EmptyState(
    "Non hai accesso alla Posta.\nChiedi a un amministratore di abilitarti alla casella aziendale.",
    Icons.Filled.Lock,
)

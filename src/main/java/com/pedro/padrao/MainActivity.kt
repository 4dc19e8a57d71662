/*
 * Shows the site in a full-screen WebView on a dark background, with a thin progress bar along the
 * top. onCreate builds the views, starts Avisos, enables storage and cookies, then installs a
 * client that keeps allowed hosts inside the app and sends other links and downloads to external
 * apps, plus a chrome client that turns file inputs and JavaScript dialogs into native ones. The
 * pending file callback is held in arquivos between onShowFileChooser and onActivityResult.
 * WebView history travels through the instance-state bundle, and cookies are flushed when a page
 * finishes and when the activity pauses.
 */
package com.pedro.padrao

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar

class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var barra: ProgressBar
    /**
     * Holds at most one pending file-input callback, which must be answered exactly once, with
     * null meaning cancelled.
     */
    private var arquivos: ValueCallback<Array<Uri>>? = null
    private val REQ_ARQ = 7

    // Só os domínios do próprio site abrem dentro do app; o resto vai pro navegador.
    private fun hostPermitido(u: Uri): Boolean {
        // A URI with no host, such as about:blank, is never allowed and goes to an external app.
        val h = u.host?.lowercase() ?: return false
        return dominioOuSub(h, "padrao-app.example") || dominioOuSub(h, "203-0-113-10.sslip.io") || dominioOuSub(h, "duckdns.org")
    }

    private fun dominioOuSub(h: String, d: String): Boolean {
        // The leading dot is required: with d = "x.org", "a.x.org" matches but "ax.org" does not.
        return h == d || h.endsWith(".$d")
    }

    // fundo escuro
    private val FUNDO = 0xFF1B1820.toInt()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val raiz = FrameLayout(this).apply { setBackgroundColor(FUNDO) }

        web = WebView(this).apply {
            setBackgroundColor(FUNDO)
            isVerticalScrollBarEnabled = false   // some a barrinha lateral ao rolar
            isHorizontalScrollBarEnabled = false
            overScrollMode = WebView.OVER_SCROLL_NEVER  // sem "arrasto" / brilho nas bordas
        }
        barra = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; visibility = View.GONE
            progressDrawable.setTint(0xFFEBA3C0.toInt()) // acento da plataforma
        }
        raiz.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // barra fina no topo
        val altura = (3 * resources.displayMetrics.density).toInt()
        // Added after the WebView, so the FrameLayout draws the bar on top of the page.
        raiz.addView(barra, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, altura))
        setContentView(raiz)
        Avisos.iniciar(this)   // canal + token do Firebase

        // deixa cookie + localStorage funcionarem
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            // identifica o app pro site
            userAgentString = userAgentString + " PadraoApp/1.0"
        }
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(web, true)

        // downloads: abre o link fora do app
        web.setDownloadListener { u, _, _, _, _ ->
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) } catch (_: Exception) {}
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                // Returning false lets the WebView load the page itself; returning true cancels
                // the load here.
                if (hostPermitido(r.url)) return false          // fica no app
                // If no app can open the link, the exception is swallowed and the navigation is
                // simply dropped.
                try { startActivity(Intent(Intent.ACTION_VIEW, r.url)) } catch (_: Exception) {}
                return true                                     // links externos: navegador
            }
            override fun onPageStarted(v: WebView, u: String, f: Bitmap?) { barra.visibility = View.VISIBLE }
            override fun onPageFinished(v: WebView, u: String) {
                barra.visibility = View.GONE
                // Writes cookies to persistent storage so a login survives the process being
                // killed.
                CookieManager.getInstance().flush()
            }
            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                // Only main-frame failures replace the page; a failed image or script leaves it as
                // is.
                if (!r.isForMainFrame) return
                v.loadDataWithBaseURL(null,
                    "<html><body style='margin:0;background:#1b1820;color:#ece6ee;font-family:sans-serif;display:grid;place-items:center;height:100vh;text-align:center'>" +
                    "<div><p style='font-size:18px;margin:0 0 6px'>Sem conexão</p>" +
                    "<p style='color:#a199a8;margin:0 0 18px'>Confira a internet e tente de novo.</p>" +
                    "<button onclick=\"location.href='" + getString(R.string.start_url) + "'\" " +
                    "style='background:#eba3c0;color:#2a1220;border:0;border-radius:12px;padding:12px 22px;font-size:16px;font-weight:600'>" +
                    "Tentar de novo</button></div></body></html>", "text/html", "utf-8", null)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(v: WebView, p: Int) { barra.progress = p }
            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                // Completes any earlier unanswered request with null so that page request ends as
                // cancelled rather than left pending.
                arquivos?.onReceiveValue(null)
                arquivos = cb
                // If no app handles the chooser intent, the callback is dropped and false returned
                // so the WebView handles the request itself.
                return try { startActivityForResult(p.createIntent(), REQ_ARQ); true }
                catch (e: Exception) { arquivos = null; false }
            }
            // window.alert/confirm/prompt do site viram diálogo nativo do app
            override fun onJsAlert(v: WebView, u: String, m: String, r: JsResult): Boolean {
                // Returning true tells the WebView the app will finish r; OK and cancel each call
                // confirm or cancel once, which resumes the page's script.
                AlertDialog.Builder(this@MainActivity).setMessage(m)
                    .setPositiveButton("OK") { _, _ -> r.confirm() }
                    .setOnCancelListener { r.cancel() }.show()
                return true
            }
            override fun onJsConfirm(v: WebView, u: String, m: String, r: JsResult): Boolean {
                AlertDialog.Builder(this@MainActivity).setMessage(m)
                    .setPositiveButton("OK") { _, _ -> r.confirm() }
                    .setNegativeButton("Cancelar") { _, _ -> r.cancel() }
                    .setOnCancelListener { r.cancel() }.show()
                return true
            }
            override fun onJsPrompt(v: WebView, u: String, m: String, d: String?, r: JsPromptResult): Boolean {
                // The prompt's default text is prefilled, with null shown as empty.
                val input = EditText(this@MainActivity).apply { setText(d ?: "") }
                AlertDialog.Builder(this@MainActivity).setMessage(m).setView(input)
                    .setPositiveButton("OK") { _, _ -> r.confirm(input.text.toString()) }
                    .setNegativeButton("Cancelar") { _, _ -> r.cancel() }
                    .setOnCancelListener { r.cancel() }.show()
                return true
            }
        }

        // When recreated, for example after rotation, history comes back from the saved bundle
        // instead of reloading the start page.
        if (b != null) web.restoreState(b) else web.loadUrl(getString(R.string.start_url))
    }

    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        if (req == REQ_ARQ) {
            // parseResult gives null when the picker was cancelled, which the page sees as no file
            // chosen; clearing arquivos lets the next chooser start fresh.
            arquivos?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data))
            arquivos = null
        } else super.onActivityResult(req, res, data)
    }

    /**
     * Stores WebView history in the same bundle that onCreate later passes to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }

    /**
     * Back walks the WebView history first and closes the activity only when there is none.
     */
    @Deprecated("usa o botão voltar do aparelho")
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else super.onBackPressed() }

    /**
     * Flushes cookies whenever the app leaves the foreground, not only after page loads.
     */
    override fun onPause() { super.onPause(); CookieManager.getInstance().flush() }
}

/*
 * Robolectric tests of MainActivity as a WebView shell: start page and settings, which links stay
 * inside, the progress bar and offline page, file picking, page dialogs, and back navigation with
 * state restore. The activity is taken from the manifest's launch intent, so the launcher entry is
 * checked as well. Views are found by position: the content frame holds a FrameLayout whose child
 * 0 is the WebView and child 1 the ProgressBar. The lazy fields create the activity on first use,
 * so a test can change global state before onCreate runs.
 */
package com.pedro.padrao

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.*
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val inicio = "https://padrao-app.example/"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A manifest with no launcher activity gives null here, and the !! fails every test.
     */
    private val lancador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    private val controle = Robolectric.buildActivity(Class.forName(lancador.component!!.className) as Class<Activity>, lancador)
    /**
     * setup runs on first access, which lets inicia switch cookies off beforehand and lets
     * voltarERestaurar save state through the same controller.
     */
    private val a by lazy { controle.setup().get() }
    private val web by lazy { webDe(a) }
    /**
     * Index 1 of the WebView's parent must be the ProgressBar, so the bar has to be added after
     * the WebView.
     */
    private val barra by lazy { (web.parent as FrameLayout).getChildAt(1) as ProgressBar }

    private fun webDe(a: Activity) =
        (a.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout).getChildAt(0) as WebView

    /**
     * principal = false stands for a subresource request, such as an image, rather than the page
     * itself.
     */
    private fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun inicia() {
        // This runs before web is first touched, so the activity is not created yet; the check at
        // the end then proves onCreate turns cookies on.
        CookieManager.getInstance().setAcceptCookie(false)
        assertEquals(inicio, shadowOf(web).lastLoadedUrl)
        assertEquals("Avisos", a.getSystemService(NotificationManager::class.java).getNotificationChannel("avisos").name)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        assertEquals(MATCH_PARENT to MATCH_PARENT, web.layoutParams.width to web.layoutParams.height)
        assertEquals(0xFF1B1820.toInt(), shadowOf(web).backgroundColor)
        // The bar is 3 dp tall in pixels: a density of 2.0 gives (3 * 2.0).toInt() = 6.
        assertEquals((3 * a.resources.displayMetrics.density).toInt(), barra.layoutParams.height)
        assertEquals(View.GONE, barra.visibility)
        web.settings.run {
            assertTrue(javaScriptEnabled && domStorageEnabled && !allowFileAccess)
            assertTrue(userAgentString.endsWith(" PadraoApp/1.0"))
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun linksDeForaVaoProNavegador() {
        val c = shadowOf(web).webViewClient
        shadowOf(a).clearNextStartedActivities()
        // The start host, its www subdomain, and sslip.io and duckdns.org hosts stay in the
        // WebView: false means the WebView loads them itself.
        for (u in listOf(inicio, "https://www.padrao-app.example/x", "http://203-0-113-10.sslip.io/", "https://a.duckdns.org/"))
            assertFalse(u, c.shouldOverrideUrlLoading(web, pedido(u)))
        // No outside activity may have started for any of the kept links.
        assertNull(shadowOf(a).nextStartedActivity)
        // "notpadrao-app.example" ends with the app's host name but is a different host, so a bare
        // suffix match must not count as inside; mailto links also leave the app.
        for (u in listOf("https://exemplo.com/", "https://notpadrao-app.example/", "mailto:a@padrao-app.example")) {
            assertTrue(u, c.shouldOverrideUrlLoading(web, pedido(u)))
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to u, i.action to i.dataString)
        }
        // Downloads go to an outside ACTION_VIEW as well, rather than being fetched inside the
        // WebView.
        shadowOf(web).downloadListener.onDownloadStart("https://exemplo.com/a.pdf", "", "", "application/pdf", 1)
        assertEquals("https://exemplo.com/a.pdf", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun barraDeProgressoEPaginaDeErro() {
        val c = shadowOf(web).webViewClient
        c.onPageStarted(web, inicio, null)
        assertEquals(View.VISIBLE, barra.visibility)
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        assertEquals(40, barra.progress)
        c.onPageFinished(web, inicio)
        assertEquals(View.GONE, barra.visibility)
        val erro = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed image request (not the main frame) must leave the page as it is, so nothing is
        // loaded.
        c.onReceivedError(web, pedido(inicio + "foto.png", false), erro)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        // A main-frame failure replaces the page with an offline message whose retry sends the
        // browser back to inicio.
        c.onReceivedError(web, pedido(inicio), erro)
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("Sem conexão") && html.contains("location.href='$inicio'"))
    }

    @Test
    fun envioDeArquivo() {
        val chrome = shadowOf(web).webChromeClient
        val recebidos = mutableListOf<List<Uri>?>()
        val cb = ValueCallback<Array<Uri>> { recebidos += it?.toList() }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        assertTrue(chrome.onShowFileChooser(web, cb, params))
        // Opening a second chooser while one is pending must answer the first callback with null,
        // which is why recebidos holds a single null.
        assertTrue(chrome.onShowFileChooser(web, cb, params))
        assertEquals(listOf(null), recebidos)
        val pedido = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.action)
        val foto = Uri.parse("content://fotos/1")
        // An OK result carrying data must reach the pending callback as a one-item array holding
        // the picked URI.
        shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, Intent().setData(foto))
        assertEquals(listOf(foto), recebidos[1])
        chrome.onShowFileChooser(web, cb, params)
        // A cancelled result gives the callback null, and recebidos ends as null, the photo, null.
        shadowOf(a).receiveResult(pedido, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, listOf(foto), null), recebidos)
    }

    @Test
    fun dialogosDoSite() {
        val chrome = shadowOf(web).webChromeClient
        // responde opens a dialog, then presses the given button, or goes back when botao is null,
        // and idles the main looper so queued clicks run. It returns "cancela" if the result was
        // cancelled, else "ok " plus the prompt text, which is null for alert and confirm.
        fun responde(botao: Int?, abre: (JsPromptResult) -> Unit): String {
            var texto: String? = "nada"
            val r = JsPromptResult { texto = (it as JsPromptResult).stringResult }
            abre(r)
            val d = ShadowAlertDialog.getLatestAlertDialog()
            if (botao == null) d.onBackPressed() else d.getButton(botao).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return if (shadowOf(r).wasCancelled()) "cancela" else "ok $texto"
        }
        val ok = AlertDialog.BUTTON_POSITIVE
        val cancelar = AlertDialog.BUTTON_NEGATIVE
        // An alert's OK confirms it, and going back cancels it rather than leaving the page
        // waiting.
        assertEquals("ok null", responde(ok) { chrome.onJsAlert(web, inicio, "Salvo", it) })
        assertEquals("cancela", responde(null) { chrome.onJsAlert(web, inicio, "Salvo", it) })
        assertEquals("ok null", responde(ok) { chrome.onJsConfirm(web, inicio, "Apagar?", it) })
        assertEquals("Apagar?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals("cancela", responde(cancelar) { chrome.onJsConfirm(web, inicio, "Apagar?", it) })
        assertEquals("cancela", responde(null) { chrome.onJsConfirm(web, inicio, "Apagar?", it) })
        // The prompt field starts with the page's default text "Ana"; the edited text "Bia" is
        // what the page gets back.
        assertEquals("ok Bia", responde(ok) {
            chrome.onJsPrompt(web, inicio, "Nome?", "Ana", it)
            val campo = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText
            assertEquals("Ana", campo.text.toString())
            campo.setText("Bia")
        })
        // A prompt with a null default must still open and cancel cleanly.
        assertEquals("cancela", responde(cancelar) { chrome.onJsPrompt(web, inicio, "Nome?", null, it) })
        assertEquals("cancela", responde(null) { chrome.onJsPrompt(web, inicio, "Nome?", null, it) })
    }

    @Test
    fun voltarERestaurar() {
        shadowOf(web).pushEntryToHistory(inicio)
        shadowOf(web).pushEntryToHistory(inicio + "conta")
        val estado = Bundle()
        // State is saved while the "conta" page is current, before any back press, so the restore
        // must bring that page back.
        controle.saveInstanceState(estado)
        a.onBackPressed()
        // With history behind it, back goes back inside the WebView and the activity stays open.
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        // With no earlier page left, back finishes the activity.
        assertTrue(a.isFinishing)
        val b = Robolectric.buildActivity(MainActivity::class.java).setup(estado).get()
        assertEquals(inicio + "conta", shadowOf(webDe(b)).lastLoadedUrl)
    }
}

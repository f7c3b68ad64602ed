/*
 * Calls the WebChromeClient and WebViewClient that MainActivity installs directly, using
 * hand-built requests, errors and file-chooser parameters instead of real pages. It checks that
 * only one page file chooser stays pending and that picker results or cancellations reach the page
 * callback. Logout must close the task only on the closed-session login page. SSL and main-frame
 * load errors swap the page for a local diagnostic, while subresource errors leave it alone. Back
 * walks the WebView history before finishing.
 */
package cl.prisaza.controltickets.cartolacapturetest

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebViewTest : PruebaApp() {
    /**
     * A fake request. principal sets isForMainFrame, which decides whether a load error replaces
     * the page.
     */
    private fun pedido(url: String, principal: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Chooser parameters whose createIntent gives GET_CONTENT for any type. The test later expects
     * the started picker to carry that action.
     */
    private val parametros = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test
    fun selectorDeArchivosDeLaPaginaEntregaLaEleccionONull() {
        val main = iniciar()
        val chrome = web(main.get()).webChromeClient
        val respuestas = mutableListOf<Array<Uri>?>()
        assertTrue(chrome.onShowFileChooser(vista(main.get()), { respuestas += it }, parametros))
        assertTrue(chrome.onShowFileChooser(vista(main.get()), { respuestas += it }, parametros))
        // Both calls return true, yet one callback is answered with null before any picker result,
        // so at most one stays pending.
        assertEquals(listOf<Array<Uri>?>(null), respuestas)
        shadowOf(main.get()).nextStartedActivityForResult
        // Two pickers were started; one is discarded so that the next one is the intent answered
        // below.
        val pedido = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        val elegido = Uri.parse("content://stubs.documentos/document/%2Ftmp%2Ffoto.jpg")
        shadowOf(main.get()).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(elegido))
        // RESULT_OK with a data URI gives the callback an array holding exactly that URI.
        assertArrayEquals(arrayOf(elegido), respuestas[1])
        chrome.onShowFileChooser(vista(main.get()), { respuestas += it }, parametros)
        // A cancelled result with no data gives null as the third answer.
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(3, respuestas.size)
        assertNull(respuestas[2])
    }

    @Test
    fun cierreDeSesionCierraLaTareaSoloAlLlegarAlLoginCerrado() {
        val main = iniciar()
        val cliente = web(main.get()).webViewClient
        cliente.onPageStarted(vista(main.get()), "https://portal.example/tickets/logout.php", null)
        cliente.onPageFinished(vista(main.get()), LOGIN)
        // Finishing on the plain LOGIN page after logout keeps the activity open.
        assertFalse(main.get().isFinishing)
        cliente.onPageFinished(vista(main.get()), "https://portal.example/tickets/login.php?sesion=cerrada")
        // Only the login URL carrying sesion=cerrada finishes it.
        assertTrue(main.get().isFinishing)
    }

    @Test
    fun erroresSslYDeCargaPrincipalMuestranDiagnosticoYLosDeRecursosNo() {
        val main = iniciar()
        val cliente = web(main.get()).webViewClient
        var cancelado = false
        // Only cancel is overridden, to record that the certificate is rejected rather than
        // accepted.
        val manejador = object : SslErrorHandler() {
            override fun cancel() { cancelado = true }
        }
        @Suppress("DEPRECATION")
        val certificado = SslCertificate("portal.example", "ca", "2026-01-01", "2027-01-01")
        cliente.onReceivedSslError(vista(main.get()), manejador, SslError(SslError.SSL_UNTRUSTED, certificado, "https://portal.example/tickets/x.php"))
        assertTrue(cancelado)
        assertTrue(paginaLocal(main.get()).contains("Control Tickets - Diagnostico"))
        // SslError.SSL_UNTRUSTED is 3, which is the code the diagnostic shows.
        assertTrue(paginaLocal(main.get()).contains("Codigo SSL: 3 - URL: https://portal.example/tickets/x.php"))
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        cliente.onReceivedError(vista(main.get()), pedido("https://portal.example/tickets/y.php", true), error)
        val diagnostico = paginaLocal(main.get())
        // ERROR_HOST_LOOKUP is -2. The main-frame failure shows its code, description and URL.
        assertTrue(diagnostico.contains("Codigo: -2 - Descripcion: net::ERR_NAME_NOT_RESOLVED - URL: https://portal.example/tickets/y.php"))
        cliente.onReceivedError(vista(main.get()), pedido("https://portal.example/tickets/logo.png", false), error)
        // A failed subresource (not main frame) leaves the diagnostic page unchanged.
        assertEquals(diagnostico, paginaLocal(main.get()))
    }

    @Test
    fun enlacesAjenosQuedanEnLaWebViewYAtrasRecorreElHistorialOCierra() {
        val main = iniciar()
        esperar { web(main.get()).lastLoadedUrl == LOGIN }
        // false means the WebView loads a foreign link itself instead of handing it to another
        // app.
        assertFalse(web(main.get()).webViewClient.shouldOverrideUrlLoading(vista(main.get()), pedido("https://otro.example/a", true)))
        web(main.get()).pushEntryToHistory(LOGIN)
        // Two entries give the first back press something to go back to.
        web(main.get()).pushEntryToHistory("https://portal.example/tickets/x.php")
        main.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web(main.get()).goBackInvocations)
        assertFalse(main.get().isFinishing)
        main.get().onBackPressedDispatcher.onBackPressed()
        // Once the shadow has gone back, no earlier entry is left, so the next back press finishes
        // the activity.
        assertTrue(main.get().isFinishing)
    }
}

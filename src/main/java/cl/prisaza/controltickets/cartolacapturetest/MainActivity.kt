package cl.prisaza.controltickets.cartolacapturetest

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.AtomicFile
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

/**
 * All result launchers are registered as field initializers, so they exist before the activity is
 * started, which registerForActivityResult requires.
 */
class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Keys for the saved-instance bundle. restaurarEstadoCapturaApi30 reads them only when the
         * private step file restored nothing pending.
         */
        private const val ESTADO_TOKEN_API30 = "token_captura_api30"
        private const val ESTADO_RECEPTOR_API30 = "receptor_captura_api30"
        private const val ESTADO_SELECCION_API30_PENDIENTE = "seleccion_cartola_api30_pendiente"
        private const val ESTADO_PORTAL_API30_SEGUNDO_PLANO = "portal_banco_api30_segundo_plano"
    }

    private lateinit var webView: WebView
    /**
     * Expected to be 64 lowercase hex characters. Every method that uses it runs the regex again
     * instead of relying on an earlier check.
     */
    private var tokenCapturaApi30: String? = null
    private var portalCapturaApi30: String? = null
    private var receptorCapturaApi30: String? = null
    /**
     * True while the user still owes a file choice. Together with portalBancoApi30EnSegundoPlano
     * it lets onResume reopen the options when the user comes back from the bank app.
     */
    private var seleccionCartolaApi30Pendiente = false
    private var portalBancoApi30EnSegundoPlano = false
    /**
     * Continuation URL the server accepted but that has not been loaded yet. When it is set,
     * onCreate and the VOLVER_CARTOLA intent show mostrarCartolaAceptada instead of the normal
     * start.
     */
    private var continuarCartolaPendiente: String? = null
    /**
     * Portal kept only while the notification permission request is up; permisoRetornoBanco
     * consumes it and clears it.
     */
    private var portalBancoPorAbrir: String? = null
    /**
     * Portal kept across the folder picker, so the picker's callback can reopen the options for
     * the same portal.
     */
    private var portalCarpetaCartolas: String? = null
    /**
     * Set while the pre-bank dialog or the permission request is up, so onResume does not reopen
     * the options in between; abrirBancoConRetorno clears it in its finally block.
     */
    private var retornoBancoEnPreparacion = false
    /**
     * Blocks a second shared PDF while one upload is running; the upload's UI callbacks reset it.
     */
    private var envioCompartidoEnCurso = false
    /**
     * The single outstanding WebView file callback. The WebView expects exactly one onReceiveValue
     * for each chooser request.
     */
    private var callbackArchivos: ValueCallback<Array<Uri>>? = null
    /**
     * Set when the logout page starts and cleared when the closed-session login page finishes
     * loading.
     */
    private var cierreSesionPendiente = false
    /**
     * True while the update check is running; it goes into the bundle so a recreated activity
     * still knows that TaxiAmbActivity has not been launched yet.
     */
    private var inicioTaxiAmbPendiente = false
    private var buscandoCartola = false

    private val permisoRetornoBanco = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // Runs whether or not permission was granted. When it was denied, abrirBancoConRetorno
        // just skips the notification and still opens the bank.
        portalBancoPorAbrir?.let(::abrirBancoConRetorno)
        portalBancoPorAbrir = null
    }

    private var capturaDescargasPorIniciar: (() -> Unit)? = null

    /**
     * Below API 30 the capture service watches Download; it starts whatever the user answered.
     */
    private val permisoDescargas = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // Like the bank-return launcher, it starts the service whatever the user answered.
        capturaDescargasPorIniciar?.invoke()
        capturaDescargasPorIniciar = null
    }

    private val selectorArchivos = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = callbackArchivos ?: return@registerForActivityResult
        callbackArchivos = null
        // Cancel is passed on as null. The WebView needs that answer before it will open another
        // chooser.
        val uris = if (result.resultCode == RESULT_OK) {
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        } else {
            null
        }
        callback.onReceiveValue(uris)
    }

    private val selectorCartolaApi30 = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) {
            // On cancel, a retry dialog is offered only while a token is held; without one the
            // picker just closes.
            if (!tokenCapturaApi30.isNullOrBlank()) {
                AlertDialog.Builder(this)
                    .setTitle("Seleccione la cartola descargada")
                    .setMessage("Abra Descargas y elija el archivo XLS o XLSX del banco.")
                    .setPositiveButton("Elegir archivo") { _, _ -> abrirSelectorCartolaApi30() }
                    .setNegativeButton("Volver", null)
                    .show()
            }
            return@registerForActivityResult
        }
        // An OK result without a data URI is treated as a broken capture and wipes the whole
        // capture state.
        val uri = result.data?.data ?: run {
            limpiarCapturaApi30()
            return@registerForActivityResult
        }
        enviarCartolaApi30(uri)
    }

    /**
     * Tree picker for authorizing the folder. A null URI means the user backed out, and the
     * options are shown again without an automatic search so the picker does not loop.
     */
    private val selectorCarpetaCartolas = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri == null) {
            mostrarOpcionesCartola(portalCarpetaCartolas, buscarAutomaticamente = false)
            return@registerForActivityResult
        }
        try {
            // Builds the document URI of the tree root so its display name can be read.
            val documentoCarpeta = DocumentsContract.buildDocumentUriUsingTree(
                uri,
                DocumentsContract.getTreeDocumentId(uri)
            )
            // Only a folder whose display name is Cartolas, in any case, is accepted. Any other
            // folder makes check throw an IllegalStateException carrying this message, which the
            // catch block below shows.
            check(nombreDocumento(documentoCarpeta).equals("Cartolas", ignoreCase = true)) {
                "Seleccione la subcarpeta Cartolas dentro de Descargas."
            }
            // A persisted read grant lets buscarCartolaReciente list the folder on later launches
            // without showing the picker again.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            // The preference file cartolas_autorizadas, key carpeta, is what buscarCartolaReciente
            // reads. limpiarCapturaApi30 does not clear it.
            val preferencias = getSharedPreferences("cartolas_autorizadas", MODE_PRIVATE)
            val anterior = preferencias.getString("carpeta", null)
            preferencias.edit().putString("carpeta", uri.toString()).apply()
            // The old grant is released only when it differs from the new one, because releasing
            // the same URI would revoke the grant just taken. runCatching covers a grant that is
            // already gone.
            anterior?.takeIf { it != uri.toString() }?.let { anteriorUri ->
                runCatching {
                    contentResolver.releasePersistableUriPermission(
                        Uri.parse(anteriorUri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }
            // Left at the default buscarAutomaticamente = true, so the new folder is searched
            // straight away unless the portal takes the shared-PDF route.
            mostrarOpcionesCartola(portalCarpetaCartolas)
        } catch (e: Exception) {
            // The options go first: they load their own page, which would hide this message.
            mostrarOpcionesCartola(portalCarpetaCartolas, buscarAutomaticamente = false)
            mostrarResultadoApi30(
                "Carpeta no autorizada",
                escaparHtml(e.message ?: "Vuelva a elegir la carpeta Cartolas.")
            )
        }
    }

    /**
     * After the OCR test activity returns, the options come back only when
     * CartolaOcrEntry.disponible is true, a selection is still pending and a token is held.
     */
    private val pruebaOcrCartola = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (CartolaOcrEntry.disponible(this) && seleccionCartolaApi30Pendiente) {
            if (!tokenCapturaApi30.isNullOrBlank()) mostrarOpcionesCartola(buscarAutomaticamente = false)
        }
    }

    /**
     * Lists the authorized folder on a worker thread, lets CartolaFolderPolicy.masReciente choose
     * an entry, checks that the entry can be read and uploads it with automatico = true. Any
     * failure, including an empty folder, falls back to the options with automatic search off, so
     * the two methods cannot call each other in a loop.
     */
    private fun buscarCartolaReciente(portal: String?) {
        // Re-entry guard. A second call while one search is running is ignored.
        if (buscandoCartola) return
        val carpeta = getSharedPreferences("cartolas_autorizadas", MODE_PRIVATE)
            .getString("carpeta", null)
        if (carpeta == null) {
            mostrarOpcionesCartola(portal, buscarAutomaticamente = false)
            return
        }
        buscandoCartola = true
        // The pending flags are cleared so onResume does not put the options dialog over the
        // search page.
        seleccionCartolaApi30Pendiente = false
        portalBancoApi30EnSegundoPlano = false
        mostrarResultadoApi30(
            "Buscando cartola",
            "Revisando la cartola mas reciente en la carpeta autorizada."
        )
        thread {
            val documento = runCatching {
                val raiz = Uri.parse(carpeta)
                val hijos = DocumentsContract.buildChildDocumentsUriUsingTree(
                    raiz,
                    DocumentsContract.getTreeDocumentId(raiz)
                )
                val columnas = arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    DocumentsContract.Document.COLUMN_SIZE,
                )
                val archivos = mutableListOf<CartolaFolderPolicy.Archivo>()
                // Columns are read by position in the order of columnas: 0 id, 1 name (null
                // becomes empty), 2 last modified, 3 size. A null cursor leaves the list empty.
                contentResolver.query(hijos, columnas, null, null, null)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        archivos += CartolaFolderPolicy.Archivo(
                            cursor.getString(0),
                            cursor.getString(1).orEmpty(),
                            cursor.getLong(2),
                            cursor.getLong(3),
                        )
                    }
                }
                // When masReciente returns null, the worker yields null and the options are shown.
                val elegido = CartolaFolderPolicy.masReciente(archivos)
                if (elegido == null) null
                else {
                    val uri = DocumentsContract.buildDocumentUriUsingTree(raiz, elegido.id)
                    // Reads one byte to prove the grant still works and the file is not empty. An
                    // empty file fails check, and a null stream raises error. getOrNull turns both
                    // into null.
                    contentResolver.openInputStream(uri)?.use { entrada ->
                        check(entrada.read() != -1)
                    } ?: error("No se pudo leer la cartola.")
                    uri
                }
            }.getOrNull()
            // buscandoCartola is reset before the lifecycle test, so a recreated flow is not
            // locked out of searching.
            runOnUiThread {
                buscandoCartola = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (documento != null) {
                    enviarCartolaApi30(documento, automatico = true)
                } else {
                    // buscarAutomaticamente = false stops mostrarOpcionesCartola from calling this
                    // method again.
                    mostrarOpcionesCartola(portal, buscarAutomaticamente = false)
                }
            }
        }
    }

    /**
     * Startup order: a shared file wins, then an accepted continuation, then a pending selection,
     * and only then the update check and the normal start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        // Back walks the WebView history first and finishes the activity only when there is none.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
        configurarWebView()
        // Must run before the branches below, which read the restored fields.
        restaurarEstadoCapturaApi30(savedInstanceState)
        if (CartolaCompartidaEntry.esSolicitud(intent)) {
            recibirCartolaCompartida(intent)
            return
        }
        // A continuation restored from the step file means the upload already succeeded; only the
        // confirmation dialog is shown.
        continuarCartolaPendiente?.let { destino ->
            mostrarCartolaAceptada(destino)
            return
        }
        if (seleccionCartolaApi30Pendiente && !tokenCapturaApi30.isNullOrBlank()) {
            mostrarOpcionesCartola()
            return
        }
        // TaxiAmbActivity should start on a fresh launch, or when the saved bundle says its launch
        // was still pending when the activity was destroyed.
        val iniciarTaxiAmb = savedInstanceState == null ||
            savedInstanceState.getBoolean("inicio_taxiamb_pendiente", false)
        // For the two listed package names, a placeholder page is shown and the start waits for
        // the update check's callback. Other packages start at once and then call the check
        // without a callback.
        if (packageName in setOf(
                "cl.prisaza.controltickets.cartolacapturetest.qa",
                "cl.prisaza.controltickets",
            ) && iniciarTaxiAmb
        ) {
            inicioTaxiAmbPendiente = true
            webView.loadDataWithBaseURL(
                null,
                "<!doctype html><meta name='viewport' content='width=device-width, initial-scale=1'>" +
                    "<p>Comprobando actualizaciones…</p>",
                "text/html",
                "UTF-8",
                null,
            )
            // The callback only acts while the activity is alive and the flag is still set, so a
            // late or repeated callback cannot start the flow twice.
            AppUpdateManager.check(this) {
                if (!isFinishing && !isDestroyed && inicioTaxiAmbPendiente) {
                    inicioTaxiAmbPendiente = false
                    continuarInicio(true)
                }
            }
            return
        }
        continuarInicio(savedInstanceState == null)
        if (packageName !in setOf(
                "cl.prisaza.controltickets.cartolacapturetest.qa",
                "cl.prisaza.controltickets",
            )
        ) {
            AppUpdateManager.check(this)
        }
    }

    /**
     * The VOLVER_CARTOLA action reloads the step file instead of treating the intent as a deep
     * link. Any intent procesarIntent does not consume falls back to the login page, plus
     * TaxiAmbActivity when asked.
     */
    private fun continuarInicio(iniciarTaxiAmb: Boolean) {
        if (intent?.action == "cl.prisaza.controltickets.VOLVER_CARTOLA") {
            restaurarPasoBancarioPrivado()
            // Without a continuation nothing is loaded here. The step file restore sets both
            // pending flags, so onResume shows the options.
            continuarCartolaPendiente?.let { destino ->
                mostrarCartolaAceptada(destino)
                return
            }
        } else if (!procesarIntent(intent)) {
            // Fallback when the intent carries no usable URI.
            webView.loadUrl("https://portal.example/tickets/login.php?canal=mobile")
            if (iniciarTaxiAmb) {
                startActivity(Intent(this, TaxiAmbActivity::class.java))
            }
        }
    }

    /**
     * Same routing as continuarInicio, except that the fallback never launches TaxiAmbActivity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later reads of intent, as in continuarInicio, see this
        // one.
        setIntent(intent)
        if (CartolaCompartidaEntry.esSolicitud(intent)) {
            recibirCartolaCompartida(intent)
            return
        }
        if (intent.action == "cl.prisaza.controltickets.VOLVER_CARTOLA") {
            restaurarPasoBancarioPrivado()
            continuarCartolaPendiente?.let { destino ->
                mostrarCartolaAceptada(destino)
                return
            }
        } else if (!procesarIntent(intent)) {
            webView.loadUrl("https://portal.example/tickets/login.php?canal=mobile")
        }
    }

    /**
     * portalCapturaApi30 is not saved here; after recreation it comes only from the step file.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("inicio_taxiamb_pendiente", inicioTaxiAmbPendiente)
        outState.putBoolean(ESTADO_SELECCION_API30_PENDIENTE, seleccionCartolaApi30Pendiente)
        outState.putBoolean(ESTADO_PORTAL_API30_SEGUNDO_PLANO, portalBancoApi30EnSegundoPlano)
        outState.putString(ESTADO_TOKEN_API30, tokenCapturaApi30)
        outState.putString(ESTADO_RECEPTOR_API30, receptorCapturaApi30)
    }

    /**
     * Reopens the options once the user returns from the bank app. Example: the neutral button
     * sets both flags true and opens the bank; on return both are cleared and
     * mostrarOpcionesCartola runs its automatic folder search.
     */
    override fun onResume() {
        super.onResume()
        if (
            seleccionCartolaApi30Pendiente &&
            !retornoBancoEnPreparacion &&
            portalBancoApi30EnSegundoPlano
        ) {
            seleccionCartolaApi30Pendiente = false
            portalBancoApi30EnSegundoPlano = false
            mostrarOpcionesCartola()
        }
    }

    /**
     * JavaScript and DOM storage are on for the portal pages, and cookies, including third-party
     * ones for this WebView, are kept so the portal session lasts.
     */
    private fun configurarWebView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Appends an app marker to the WebView's default user agent rather than replacing it.
        webView.settings.userAgentString += " ControlTicketsAndroid/1.0"
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // Returning false without touching the callback lets the WebView fall back to its
                // own handling.
                if (filePathCallback == null || fileChooserParams == null) return false
                // A chooser still waiting gets null first, so its callback is never left
                // unanswered when it is replaced.
                callbackArchivos?.onReceiveValue(null)
                callbackArchivos = filePathCallback
                // If the intent cannot be built or launched, the callback is answered with null
                // and cleared before returning false.
                val intent = try {
                    fileChooserParams.createIntent()
                } catch (_: Exception) {
                    callbackArchivos = null
                    filePathCallback.onReceiveValue(null)
                    return false
                }
                return try {
                    selectorArchivos.launch(intent)
                    true
                } catch (_: Exception) {
                    callbackArchivos = null
                    filePathCallback.onReceiveValue(null)
                    false
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // A logout page starting on the portal marks the session as closing.
                val uri = url?.let(Uri::parse) ?: return
                if (urlControlTicketsValida(uri) && uri.path == "/tickets/logout.php") {
                    cierreSesionPendiente = true
                }
            }

            // Three hooks on portal pages: the import start page confirms a stored batch, the bare
            // operations page is told about a pending batch, and the closed-session login page
            // ends the whole task.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val uri = url?.let(Uri::parse) ?: return
                if (urlControlTicketsValida(uri) && uri.path == "/tickets/inicio_proceso.php") {
                    confirmarLoteImportadoEnNube()
                }
                if (
                    urlControlTicketsValida(uri) &&
                    uri.path == "/tickets/centro_operaciones.php" &&
                    uri.query.isNullOrBlank() &&
                    uri.fragment.isNullOrBlank()
                ) {
                    comunicarLotePendienteAlCentro()
                }
                // Anything other than the portal login page with sesion=cerrada stops here. That
                // exact page removes the task, leaving no activity behind.
                if (
                    !urlControlTicketsValida(uri) ||
                    uri.path != "/tickets/login.php" ||
                    uri.getQueryParameter("sesion") != "cerrada"
                ) {
                    return
                }
                cierreSesionPendiente = false
                finishAndRemoveTask()
            }

            // Replaces the current page with an error page; both texts are HTML-escaped before
            // they go in.
            private fun mostrarDiagnostico(titulo: String, detalle: String) {
                val html = """
                    <!doctype html>
                    <html>
                    <head>
                        <meta name="viewport" content="width=device-width, initial-scale=1">
                    </head>
                    <body>
                        <h2>${getString(R.string.app_name)} - Diagnostico</h2>
                        <p><strong>${escaparHtml(titulo)}</strong></p>
                        <p>${escaparHtml(detalle)}</p>
                    </body>
                    </html>
                """.trimIndent()
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            }

            // Cancelling aborts the load; the primary SSL error code, or -1 when there is no error
            // object, is shown with the URL.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel()
                val url = error?.url ?: ""
                mostrarDiagnostico(
                    "Error SSL/TLS",
                    "Codigo SSL: ${error?.primaryError ?: -1} - URL: $url"
                )
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures replace the page; failed subresources are ignored.
                if (request?.isForMainFrame == true) {
                    val code = error?.errorCode ?: -1
                    val desc = error?.description?.toString() ?: ""
                    val causeUrl = request.url.toString()
                    mostrarDiagnostico(
                        "Error de carga WebView",
                        "Codigo: $code - Descripcion: $desc - URL: $causeUrl"
                    )
                }
            }

            // Both overloads go through procesarUri. True means the app handled the URL itself;
            // false lets the WebView load it, which is what happens for hosts other than the
            // portal.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return procesarUri(request?.url ?: return false)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A blank or null URL is left to the WebView.
                val candidata = url?.trim().orEmpty()
                if (candidata.isBlank()) return false
                return procesarUri(Uri.parse(candidata))
            }
        }
    }

    /**
     * False when the intent has no data URI, which makes the caller load the login page.
     */
    private fun procesarIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        return procesarUri(uri)
    }

    private fun procesarUri(uri: Uri): Boolean {
        if (uri.scheme == "controltickets" && uri.host == "tickets") {
            val token = uri.getQueryParameter("token")?.trim().orEmpty()
            val receptor = uri.getQueryParameter("receptor")?.trim().orEmpty()
            val recoveryMode = uri.getQueryParameter("recuperacion")
            // recuperacion may be absent, 0 or 1. Any other value drops the link, and only 1
            // grants recovery to TaxiAmbActivity.
            if (recoveryMode != null && recoveryMode != "0" && recoveryMode != "1") {
                return true
            }
            // The token must be exactly 64 lowercase hex characters; uppercase or shorter values
            // drop the link.
            if (!token.matches(Regex("^[a-f0-9]{64}$"))) {
                return true
            }
            if (!receptorTicketsValido(receptor)) {
                return true
            }
            startActivity(
                Intent(this, TaxiAmbActivity::class.java)
                    .putExtra("tickets_token", token)
                    .putExtra("tickets_receptor", receptor)
                    .putExtra("tickets_recuperacion_autorizada", recoveryMode == "1")
            )
            return true
        }
        if (uri.scheme == "controltickets" && uri.host == "capturar") {
            procesarAutorizacionCaptura(uri)
            return true
        }
        // Portal URLs are loaded explicitly and true is returned. Paths ending in .pdf go to an
        // external viewer instead.
        if (urlControlTicketsValida(uri)) {
            if (esDocumentoPdf(uri)) {
                abrirDocumentoExterno(uri)
                return true
            }
            webView.loadUrl(uri.toString())
            return true
        }
        // False covers everything else, such as other hosts, which the WebView then loads itself.
        return false
    }

    /**
     * Checks the token, the cartola receptor and an https bank portal, and passes the URI on only
     * when all three hold.
     */
    private fun procesarAutorizacionCaptura(uri: Uri) {
        val token = uri.getQueryParameter("token")?.trim().orEmpty()
        val receptor = uri.getQueryParameter("receptor")?.trim().orEmpty()
        val portal = uri.getQueryParameter("portal")?.trim().orEmpty()

        if (!token.matches(Regex("^[a-f0-9]{64}$"))) return
        if (!receptorControlTicketsValido(receptor)) return
        if (!portalBancoValido(portal)) return

        iniciarCapturaAutorizada(uri)
    }

    /**
     * Below API 30 the capture service is started, after asking for storage read permission if
     * needed. From API 30 the state is stored and the in-app options are shown.
     */
    private fun iniciarCapturaAutorizada(uri: Uri) {
        val token = uri.getQueryParameter("token")?.trim().orEmpty()
        val receptor = uri.getQueryParameter("receptor")?.trim().orEmpty()
        val portal = uri.getQueryParameter("portal")?.trim().orEmpty()
        if (!token.matches(Regex("^[a-f0-9]{64}$"))) return
        if (!receptorControlTicketsValido(receptor)) return
        if (!portalBancoValido(portal)) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val iniciarServicio = { iniciarServicioCaptura(token, receptor, portal) }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                iniciarServicio()
            } else {
                // Kept for permisoDescargas, whose callback runs it whether or not the permission
                // was granted.
                capturaDescargasPorIniciar = iniciarServicio
                permisoDescargas.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            return
        }

        // The fields are set before guardarPasoBancario, which writes them to the step file.
        // Cookies are flushed to storage before the app may leave the foreground for the bank.
        CartolaOcrEntry.registrarPortal(this, portal)
        portalCapturaApi30 = portal
        tokenCapturaApi30 = token
        receptorCapturaApi30 = receptor
        seleccionCartolaApi30Pendiente = true
        portalBancoApi30EnSegundoPlano = false
        continuarCartolaPendiente = null
        guardarPasoBancario()
        CookieManager.getInstance().flush()
        mostrarOpcionesCartola(portal)
    }

    /**
     * Starts the foreground capture service with the token and receptor, then opens the bank
     * portal.
     */
    private fun iniciarServicioCaptura(token: String, receptor: String, portal: String) {
        ContextCompat.startForegroundService(
            this,
            Intent(this, CartolaCaptureService::class.java)
                .setAction(CartolaCaptureService.ACTION_INICIAR)
                .putExtra(CartolaCaptureService.EXTRA_TOKEN, token)
                .putExtra(CartolaCaptureService.EXTRA_RECEPTOR, receptor)
        )
        abrirPortalBanco(portal)
    }

    /**
     * With buscarAutomaticamente left true, it first tries the authorized folder through
     * buscarCartolaReciente and returns. The shared-PDF portal never searches automatically.
     * Otherwise it shows a page plus a dialog that cannot be cancelled.
     */
    private fun mostrarOpcionesCartola(
        portal: String? = null,
        buscarAutomaticamente: Boolean = true,
    ) {
        // An explicit portal overrides the stored one. Note that buscarCartolaReciente receives
        // the raw argument, which may be null.
        val portalActual = portal ?: portalCapturaApi30
        val compartidaDisponible = CartolaCompartidaEntry.habilitada()
        // True only when shared files are enabled and CartolaCompartidaPolicy.portalMercadoPago
        // accepts the portal; the dialog then tells the user to share the PDF into the app.
        val mercadoPago = compartidaDisponible &&
            CartolaCompartidaPolicy.portalMercadoPago(portalActual.orEmpty())
        if (buscarAutomaticamente && !mercadoPago) {
            buscarCartolaReciente(portal)
            return
        }
        portalBancoApi30EnSegundoPlano = false
        // A page behind the dialog; it stays visible after the dialog closes.
        mostrarResultadoApi30(
            "Cargar cartola bancaria",
            "Puede elegir la cartola que ya descargo o descargarla desde el banco. Se admiten XLS, XLSX y PDF Mercado Pago sin conversion."
        )
        val opciones = buildList {
            add("Autorizar Descargas/Cartolas")
            add("Elegir cartola manualmente")
        }

        AlertDialog.Builder(this)
            .setTitle("Cargar cartola bancaria")
            .apply {
                if (mercadoPago) {
                    setMessage(
                        "Abra su cartola en Mercado Pago. Toque Compartir y elija " +
                            "${getString(R.string.app_name)}. Al recibir el PDF, el proceso " +
                            "continuara automaticamente."
                    )
                }
            }
            .setItems(opciones.toTypedArray()) { _, which ->
                if (which == 0) {
                    portalCarpetaCartolas = portalActual
                    selectorCarpetaCartolas.launch(null)
                } else {
                    abrirSelectorCartolaApi30()
                }
            }
            .setNegativeButton("Volver al inicio") { _, _ ->
                limpiarCapturaApi30()
                webView.loadUrl("https://portal.example/tickets/login.php?canal=mobile")
            }
            .setCancelable(false)
            .apply {
                // The bank button appears only when there is a portal with an https host to open.
                if (portalActual != null && portalBancoValido(portalActual)) {
                    setNeutralButton(if (mercadoPago) "Abrir Mercado Pago" else "Descargar del banco") { _, _ ->
                        seleccionCartolaApi30Pendiente = true
                        portalBancoApi30EnSegundoPlano = true
                        guardarPasoBancario()
                        abrirPortalBanco(portalActual)
                    }
                }
            }
            .show()
    }

    private fun abrirSelectorCartolaApi30() {
        val token = tokenCapturaApi30
        val receptor = receptorCapturaApi30
        if (
            token.isNullOrBlank() ||
            receptor.isNullOrBlank() ||
            !token.matches(Regex("^[a-f0-9]{64}$")) ||
            !receptorControlTicketsValido(receptor)
        ) {
            limpiarCapturaApi30()
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        try {
            // The flags are cleared before launch so onResume does not raise the options over the
            // picker's result.
            seleccionCartolaApi30Pendiente = false
            portalBancoApi30EnSegundoPlano = false
            selectorCartolaApi30.launch(intent)
        } catch (_: Exception) {
            mostrarResultadoApi30(
                "No se pudo abrir el selector",
                "Vuelva al inicio y abra nuevamente la opcion del banco para seleccionar su cartola XLS o XLSX."
            )
        }
    }

    /**
     * Accepts a PDF shared into the app, but only while a step file written by guardarPasoBancario
     * is still current for CartolaCompartidaPolicy.pasoVigente. A missing file shows the
     * step-required message; any other failure shows its escaped message.
     */
    private fun recibirCartolaCompartida(solicitud: Intent) {
        // Sustituye el intent para no volver a procesar la solicitud compartida.
        setIntent(Intent(this, MainActivity::class.java))
        // The intent has already been replaced, so a second share that arrives during an upload is
        // simply dropped.
        if (envioCompartidoEnCurso) return
        try {
            val documento = CartolaCompartidaEntry.obtenerUri(solicitud)
            // readFully throws FileNotFoundException when no step exists, which goes to the first
            // catch.
            val paso = JSONObject(
                String(AtomicFile(File(noBackupFilesDir, "cartola_paso_pendiente.json")).readFully(), Charsets.UTF_8)
            )
            check(
                CartolaCompartidaPolicy.pasoVigente(
                    paso.optString("portal"),
                    paso.optLong("vence"),
                    System.currentTimeMillis(),
                    paso.optString("continuar"),
                )
            ) { "Inicie o renueve el paso bancario de Mercado Pago en Control Tickets y vuelva a compartir el PDF." }
            val token = paso.optString("token")
            val receptor = paso.optString("receptor")
            // The step file is checked with the same token and receptor rules as the deep link,
            // since it is read back from disk.
            check(token.matches(Regex("^[a-f0-9]{64}$")) && receptorControlTicketsValido(receptor)) {
                "El paso bancario no es valido. Vuelva a iniciarlo en Control Tickets."
            }
            tokenCapturaApi30 = token
            receptorCapturaApi30 = receptor
            portalCapturaApi30 = paso.optString("portal")
            seleccionCartolaApi30Pendiente = false
            portalBancoApi30EnSegundoPlano = false
            CartolaOcrEntry.limpiar(this)
            // Set only after every check has passed, just before the upload starts.
            envioCompartidoEnCurso = true
            mostrarResultadoApi30(
                "Recibiendo cartola Mercado Pago",
                "Validando y enviando el PDF. El proceso continuara automaticamente."
            )
            enviarCartolaApi30(documento, automatico = true, desdeCompartir = true)
        } catch (_: FileNotFoundException) {
            mostrarResultadoApi30(
                "Paso bancario requerido",
                "Inicie el paso bancario de Mercado Pago en Control Tickets y vuelva a compartir el PDF."
            )
        } catch (e: Exception) {
            mostrarResultadoApi30(
                "No se recibio la cartola",
                escaparHtml(e.message ?: "Vuelva a compartir un unico archivo PDF desde Mercado Pago.")
            )
        }
    }

    /**
     * Uploads the chosen file for the held token. On the worker thread it posts multipart,
     * requires ok true in the JSON reply, and accepts only a continuation to
     * preparar_proceso_completo.php on the portal carrying the same mobile_token. Automatic
     * uploads load that URL at once; manual ones ask first.
     */
    private fun enviarCartolaApi30(
        uri: Uri,
        automatico: Boolean = false,
        desdeCompartir: Boolean = false,
    ) {
        val token = tokenCapturaApi30
        val receptor = receptorCapturaApi30
        if (
            token.isNullOrBlank() ||
            receptor.isNullOrBlank() ||
            !token.matches(Regex("^[a-f0-9]{64}$")) ||
            !receptorControlTicketsValido(receptor)
        ) {
            limpiarCapturaApi30()
            return
        }

        // Shared files get a fixed .pdf name so the extension check passes. Other names come from
        // the provider and default to cartola.xlsx.
        val nombre = if (desdeCompartir) {
            "cartola_mercado_pago.pdf"
        } else {
            nombreDocumento(uri)
        }
        // A rejected extension wipes the capture state, so the user must start the step again.
        if (!extensionCartolaValida(nombre)) {
            limpiarCapturaApi30()
            mostrarResultadoApi30(
                "Archivo no valido",
                "Seleccione una cartola .xls, .xlsx o PDF Mercado Pago."
            )
            return
        }

        thread {
            try {
                // For shared files the bytes come from CartolaCompartidaEntry.leerPdf and are sent
                // as they are; other files are streamed from the URI.
                val pdfVerificado = if (desdeCompartir) {
                    CartolaCompartidaEntry.leerPdf(this, uri)
                } else {
                    null
                }
                val respuesta = enviarMultipartApi30(
                    receptor,
                    token,
                    uri,
                    nombre,
                    pdfVerificado,
                )
                // A reply that is not JSON throws JSONException, which ends in the same failure
                // path as ok false.
                if (!JSONObject(respuesta).optBoolean("ok")) {
                    throw IllegalStateException("La cartola no fue aceptada por el servidor.")
                }
                // Shared uploads use only the continuar_url field. Other uploads use the looser
                // extraerUrlContinuacion.
                val continuar = if (desdeCompartir) {
                    JSONObject(respuesta).optString("continuar_url").takeIf(String::isNotBlank)
                } else {
                    extraerUrlContinuacion(respuesta)
                }
                val continuarUri = continuar?.let(Uri::parse)
                // Example: a reply that points to the right page but carries a different
                // mobile_token throws here, and the capture state is wiped in the catch block.
                if (
                    continuarUri == null ||
                    !urlControlTicketsValida(continuarUri) ||
                    continuarUri.path != "/tickets/preparar_proceso_completo.php" ||
                    continuarUri.getQueryParameter("mobile_token") != token
                ) {
                    throw IllegalStateException("Continuacion de cartola no valida.")
                }
                runOnUiThread {
                    // A changed token or receptor means a newer step replaced this one; the result
                    // is dropped without touching the new state.
                    if (
                        desdeCompartir &&
                        (tokenCapturaApi30 != token || receptorCapturaApi30 != receptor)
                    ) {
                        // El paso bancario cambio durante el envio; se descarta el resultado.
                        envioCompartidoEnCurso = false
                        return@runOnUiThread
                    }
                    if (continuar != null && urlControlTicketsValida(Uri.parse(continuar))) {
                        // The continuation goes into the step file before anything is loaded, so
                        // the VOLVER_CARTOLA intent or a recreation can still resume it.
                        envioCompartidoEnCurso = false
                        continuarCartolaPendiente = continuar
                        seleccionCartolaApi30Pendiente = false
                        portalBancoApi30EnSegundoPlano = false
                        guardarPasoBancario()
                        // Automatic uploads clear the state and load directly; manual ones keep it
                        // until Siguiente is pressed in mostrarCartolaAceptada.
                        if (automatico) {
                            limpiarCapturaApi30()
                            webView.loadUrl(continuar)
                        } else {
                            mostrarCartolaAceptada(continuar)
                        }
                    } else {
                        mostrarResultadoApi30(
                            "Respuesta no valida",
                            "El servidor no entrego una URL de continuacion valida."
                        )
                    }
                }
            } catch (e: Exception) {
                // The error path does the same stale-step test first, then resets the guard, wipes
                // the state and shows the escaped message, or the exception class name when there
                // is no message.
                runOnUiThread {
                    if (
                        desdeCompartir &&
                        (tokenCapturaApi30 != token || receptorCapturaApi30 != receptor)
                    ) {
                        envioCompartidoEnCurso = false
                        return@runOnUiThread
                    }
                    envioCompartidoEnCurso = false
                    limpiarCapturaApi30()
                    mostrarResultadoApi30(
                        "No fue posible enviar la cartola",
                        escaparHtml(e.message ?: e.javaClass.simpleName)
                    )
                }
            }
        }
    }

    /**
     * Sends one form part named cartola under a random boundary, with the token in a request
     * header, a 30 s connect timeout and a 60 s read timeout. It returns the body for 2xx and
     * otherwise throws with the status and the first 300 characters of the body.
     */
    private fun enviarMultipartApi30(
        receptor: String,
        token: String,
        uri: Uri,
        nombreArchivo: String,
        pdfCompartido: ByteArray? = null,
    ): String {
        val boundary = "----ControlTickets${UUID.randomUUID()}"
        val conexion = URL(receptor).openConnection() as HttpURLConnection
        try {
            conexion.requestMethod = "POST"
            // Las cartolas compartidas no siguen redirecciones.
            if (pdfCompartido != null) {
                // With redirects off, a 3xx reply falls into the non-2xx branch and throws.
                conexion.instanceFollowRedirects = false
            }
            conexion.doOutput = true
            conexion.connectTimeout = 30000
            conexion.readTimeout = 60000
            conexion.setRequestProperty(
                "X-Control-Tickets-Mobile-Token",
                token
            )
            conexion.setRequestProperty(
                "Content-Type",
                "multipart/form-data; boundary=$boundary"
            )
            conexion.setRequestProperty("Accept", "application/json, text/plain, */*")

            // use closes the stream, which ends the request body before responseCode is read.
            conexion.outputStream.use { salida ->
                salida.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
                salida.write(
                    "Content-Disposition: form-data; name=\"cartola\"; filename=\"${escaparNombreMultipart(nombreArchivo)}\"\r\n".toByteArray(Charsets.UTF_8)
                )
                val mime = if (pdfCompartido != null) {
                    "application/pdf"
                } else {
                    // The provider's MIME type is used, or application/octet-stream when it has
                    // none.
                    contentResolver.getType(uri) ?: "application/octet-stream"
                }
                salida.write("Content-Type: $mime\r\n\r\n".toByteArray(Charsets.UTF_8))
                if (pdfCompartido != null) {
                    salida.write(pdfCompartido)
                } else {
                    contentResolver.openInputStream(uri)?.use { entrada ->
                        entrada.copyTo(salida)
                    } ?: throw IllegalStateException("Android no permitio abrir el documento seleccionado.")
                }
                // The CRLF ends the file data before the closing delimiter, which ends with two
                // dashes.
                salida.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }

            val status = conexion.responseCode
            // errorStream may be null; the body then reads as empty text.
            val flujo = if (status in 200..299) conexion.inputStream else conexion.errorStream
            val respuesta = flujo?.use { entrada ->
                ByteArrayOutputStream().also { salida -> entrada.copyTo(salida) }.toString(Charsets.UTF_8.name())
            }.orEmpty()
            if (status !in 200..299) {
                throw IllegalStateException("Servidor HTTP $status: ${respuesta.take(300)}")
            }
            return respuesta
        } finally {
            // Disconnects on both the success and the failure path.
            conexion.disconnect()
        }
    }

    /**
     * Returns the provider's trimmed display name. With no row, no column or a blank name it
     * returns cartola.xlsx, which passes the extension check but fails the Cartolas folder check.
     */
    private fun nombreDocumento(uri: Uri): String {
        contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val columna = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (columna >= 0) {
                    cursor.getString(columna)?.trim()?.takeIf(String::isNotBlank)?.let { return it }
                }
            }
        }
        return "cartola.xlsx"
    }

    private fun extensionCartolaValida(nombre: String): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device locale. Example: Cartola.XLSX
        // passes, cartola.xlsm fails. PDF is accepted for manual picks too.
        val minuscula = nombre.lowercase(Locale.ROOT)
        return minuscula.endsWith(".xls") || minuscula.endsWith(".xlsx") || minuscula.endsWith(".pdf")
    }

    /**
     * Example: a"b\r.xls becomes a_b_.xls, so the name cannot end the quoted filename or split the
     * header line.
     */
    private fun escaparNombreMultipart(nombre: String): String {
        return nombre.replace("\\", "_").replace("\"", "_").replace("\r", "_").replace("\n", "_")
    }

    /**
     * Looks first for a JSON string under one of four keys, then for the first http or https URL
     * anywhere in the text, and undoes the escaped slash and the escaped ampersand. Returns null
     * on a blank body or when neither pattern matches.
     */
    private fun extraerUrlContinuacion(respuesta: String): String? {
        val texto = respuesta.trim()
        if (texto.isBlank()) return null
        val patrones = listOf(
            Regex("\"(?:continuacion_url|continuar_url|url_continuacion|url)\"\\s*:\\s*\"([^\"]+)\""),
            Regex("https?://[^\\s\"']+")
        )
        for (patron in patrones) {
            val coincidencia = patron.find(texto) ?: continue
            // The second pattern has no group, so getOrElse(1) falls back to the whole match.
            return coincidencia
                .groupValues
                .getOrElse(1) { coincidencia.value }
                .replace("\\/", "/")
                .replace("\\u0026", "&")
        }
        return null
    }

    /**
     * The title is escaped here, but detalle is inserted as raw HTML, so callers pass fixed text
     * or escaparHtml output.
     */
    private fun mostrarResultadoApi30(titulo: String, detalle: String) {
        val html = """
            <!doctype html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1">
            </head>
            <body>
                <h2>Control de Tickets</h2>
                <p><strong>${escaparHtml(titulo)}</strong></p>
                <p>$detalle</p>
            </body>
            </html>
        """.trimIndent()
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /**
     * & is replaced first so the entities added after it are not escaped a second time.
     */
    private fun escaparHtml(valor: String): String {
        return valor
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    /**
     * Cancels notification 7421, the bank-return notice, clears the capture fields and deletes the
     * step file. The folder preference, envioCompartidoEnCurso and buscandoCartola are left as
     * they are.
     */
    private fun limpiarCapturaApi30() {
        CartolaOcrEntry.limpiar(this)
        getSystemService(NotificationManager::class.java).cancel(7421)
        seleccionCartolaApi30Pendiente = false
        portalBancoApi30EnSegundoPlano = false
        tokenCapturaApi30 = null
        portalCapturaApi30 = null
        receptorCapturaApi30 = null
        continuarCartolaPendiente = null
        AtomicFile(File(noBackupFilesDir, "cartola_paso_pendiente.json")).delete()
    }

    /**
     * The dialog cannot be dismissed any other way. State is cleared only on Siguiente, so until
     * then the step file keeps the continuation.
     */
    private fun mostrarCartolaAceptada(destino: String) {
        AlertDialog.Builder(this)
            .setTitle("Cartola aceptada")
            .setMessage("La cartola fue recibida por Control Tickets. Pulse Siguiente para procesarla.")
            .setPositiveButton("Siguiente") { _, _ ->
                limpiarCapturaApi30()
                webView.loadUrl(destino)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Writes the current capture fields to the step file through AtomicFile. On a failed write,
     * failWrite restores the previous file and the exception is rethrown.
     */
    private fun guardarPasoBancario() {
        val archivo = AtomicFile(File(noBackupFilesDir, "cartola_paso_pendiente.json"))
        val pasoActual = try {
            JSONObject(String(archivo.readFully(), Charsets.UTF_8))
        } catch (_: Exception) {
            null
        }
        // When the stored token matches the current one the old expiry is kept, so saving again
        // within one step never extends it. Otherwise the step expires 600000 ms (10 minutes) from
        // now.
        val vence = if (pasoActual?.optString("token") == tokenCapturaApi30) {
            pasoActual!!.optLong("vence")
        } else {
            System.currentTimeMillis() + 10 * 60 * 1000L
        }
        val payload = JSONObject()
            .put("token", tokenCapturaApi30)
            .put("receptor", receptorCapturaApi30)
            .put("vence", vence)
            .put("continuar", continuarCartolaPendiente ?: "")
            .put("portal", portalCapturaApi30 ?: "")
        val salida = archivo.startWrite()
        try {
            salida.write(payload.toString().toByteArray(Charsets.UTF_8))
            archivo.finishWrite(salida)
        } catch (e: Exception) {
            archivo.failWrite(salida)
            throw e
        }
    }

    /**
     * Reloads the capture fields from the step file. An unreadable, expired or invalid file is
     * deleted and the fields are left unchanged. With a blank continuation both pending flags
     * become true, so onResume shows the options.
     */
    private fun restaurarPasoBancarioPrivado() {
        val archivo = AtomicFile(File(noBackupFilesDir, "cartola_paso_pendiente.json"))
        try {
            val paso = JSONObject(String(archivo.readFully(), Charsets.UTF_8))
            val token = paso.optString("token")
            val receptor = paso.optString("receptor")
            // Example: a step saved 11 minutes ago has passed vence and is deleted.
            check(paso.optLong("vence") > System.currentTimeMillis())
            check(token.matches(Regex("^[a-f0-9]{64}$")))
            check(receptorControlTicketsValido(receptor))
            val continuar = paso.optString("continuar")
            if (continuar.isNotBlank()) {
                val destino = Uri.parse(continuar)
                // The stored continuation must meet the same page and mobile_token rules the
                // upload used when it first accepted it.
                check(
                    urlControlTicketsValida(destino) &&
                        destino.path == "/tickets/preparar_proceso_completo.php" &&
                        destino.getQueryParameter("mobile_token") == token
                )
                continuarCartolaPendiente = continuar
            }
            portalCapturaApi30 = paso.optString("portal").ifBlank { null }
            tokenCapturaApi30 = token
            receptorCapturaApi30 = receptor
            seleccionCartolaApi30Pendiente = continuar.isBlank()
            portalBancoApi30EnSegundoPlano = continuar.isBlank()
        } catch (_: Exception) {
            archivo.delete()
        }
    }

    /**
     * The step file takes priority. The bundle is used only when the file restored neither a
     * continuation nor a pending selection, and only for a recreation, since a fresh start has no
     * bundle.
     */
    private fun restaurarEstadoCapturaApi30(savedInstanceState: Bundle?) {
        restaurarPasoBancarioPrivado()
        if (
            savedInstanceState == null ||
            continuarCartolaPendiente != null ||
            seleccionCartolaApi30Pendiente
        ) {
            return
        }
        seleccionCartolaApi30Pendiente =
            savedInstanceState.getBoolean(ESTADO_SELECCION_API30_PENDIENTE, false)
        portalBancoApi30EnSegundoPlano =
            savedInstanceState.getBoolean(ESTADO_PORTAL_API30_SEGUNDO_PLANO, false)
        tokenCapturaApi30 = savedInstanceState.getString(ESTADO_TOKEN_API30)
        receptorCapturaApi30 = savedInstanceState.getString(ESTADO_RECEPTOR_API30)
    }

    /**
     * Reads the page's controltickets-lote-confirmado meta tag. The file named by that digest is
     * deleted only when the digest equals both the stored payload_sha256 and a fresh SHA-256 of
     * the payload.
     */
    private fun confirmarLoteImportadoEnNube() {
        webView.evaluateJavascript(
            "document.querySelector('meta[name=\"controltickets-lote-confirmado\"]')?.content || ''"
        ) { raw ->
            val paginaActual = webView.url?.let(Uri::parse) ?: return@evaluateJavascript
            // The callback runs later, so the current page is checked again before any file is
            // touched.
            if (
                !urlControlTicketsValida(paginaActual) ||
                paginaActual.path != "/tickets/inicio_proceso.php"
            ) {
                return@evaluateJavascript
            }
            try {
                // evaluateJavascript returns the value as a JSON literal; wrapping it in brackets
                // and reading element 0 decodes the quoted string.
                val digest = JSONArray("[$raw]").optString(0)
                // matches() needs the whole string to fit, so the digest must be exactly 64
                // lowercase hex characters, which also keeps the name inside carpeta.
                if (!digest.matches(Regex("[a-f0-9]{64}"))) return@evaluateJavascript
                val carpeta = File(noBackupFilesDir, "taxiamb_lotes_pendientes")
                val archivo = File(carpeta, "$digest.json")
                if (!archivo.isFile) return@evaluateJavascript
                val registro = JSONObject(String(AtomicFile(archivo).readFully(), Charsets.UTF_8))
                val payload = registro.getString("payload")
                val sha256 = MessageDigest.getInstance("SHA-256")
                    .digest(payload.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                if (sha256 == digest && registro.getString("payload_sha256") == digest) {
                    AtomicFile(archivo).delete()
                }
            } catch (_: Exception) {
                // Ante cualquier error el lote se conserva.
            }
        }
    }

    /**
     * Checks that exactly one batch is pending, verifies it, and tells the operations page through
     * a controltickets:recuperacion-lote DOM event. Every failed check is swallowed, so the page
     * hears nothing.
     */
    private fun comunicarLotePendienteAlCentro() {
        try {
            val carpeta = File(noBackupFilesDir, "taxiamb_lotes_pendientes")
            if (!carpeta.exists()) return
            check(carpeta.isDirectory) { "Almacenamiento de lotes inválido" }
            val archivos = LotePrivateFiles.listar(carpeta)
            // Counts raw directory entries, leaving out a revision_detalle_pago directory. Both
            // this count and LotePrivateFiles.listar must come to exactly one, and both being
            // empty means nothing is pending.
            val lotesOperativos = (carpeta.listFiles() ?: error("No se pudo leer el directorio de lotes"))
                .filterNot { it.name == "revision_detalle_pago" && it.isDirectory }
            if (archivos.isEmpty() && lotesOperativos.isEmpty()) return
            check(archivos.size == 1 && lotesOperativos.size == 1) {
                "Lote no recuperable automáticamente"
            }
            val archivo = archivos.single()
            val registro = JSONObject(String(AtomicFile(archivo).readFully(), Charsets.UTF_8))
            val version = registro.optInt("version")
            // Only versions 1 and 2 that are not marked confirmado go on; any other version stops
            // here.
            check(
                (version == 1 || version == 2) &&
                    !registro.optBoolean("confirmado")
            ) { "Lote ya confirmado o incompatible" }
            val payloadSha256 = registro.getString("payload_sha256")
            check(payloadSha256.matches(Regex("[a-f0-9]{64}"))) {
                "Identificador de lote inválido"
            }
            val payload = registro.getString("payload")
            val payloadBytes = payload.toByteArray(Charsets.UTF_8)
            // The encoded payload must be 2 to 16777216 bytes; an empty JSON object, {}, is the
            // smallest accepted.
            check(payloadBytes.size in 2..(16 * 1024 * 1024)) {
                "Tamaño de lote inválido"
            }
            val payloadDigest = MessageDigest.getInstance("SHA-256")
                .digest(payloadBytes)
                .joinToString("") { "%02x".format(it) }
            check(payloadSha256 == payloadDigest) { "Integridad de lote inválida" }
            val detalle = JSONObject().put("payloadSha256", payloadSha256)
            // Version 1 carries the earlier token and a receptor that must pass
            // receptorTicketsValido. Version 2 must be stored under its own digest and carry a
            // positive extraction time.
            if (version == 1) {
                val token = registro.getString("token")
                check(token.matches(Regex("[a-f0-9]{64}"))) {
                    "Token anterior inválido"
                }
                val receptor = registro.getString("receptor")
                check(receptorTicketsValido(receptor)) { "Receptor del lote inválido" }
                detalle.put("tokenAnterior", token)
            } else {
                check(archivo.name == "$payloadSha256.json") {
                    "Nombre de lote inválido"
                }
                val extraidoEnMs = registro.optLong("extraido_en_ms")
                check(extraidoEnMs > 0) { "Fecha de extracción ausente" }
                detalle.put("extraidoEnMs", extraidoEnMs).put("version", version)
            }
            // detalle's JSON text is used as the object literal; it only holds hex strings and
            // numbers.
            val evento =
                "window.dispatchEvent(new CustomEvent('controltickets:recuperacion-lote', " +
                    "{detail: $detalle}));"
            // The operations page is checked again, with no query or fragment, right before the
            // event is sent.
            val paginaActual = webView.url?.let(Uri::parse) ?: return
            if (
                urlControlTicketsValida(paginaActual) &&
                paginaActual.path == "/tickets/centro_operaciones.php" &&
                paginaActual.query.isNullOrBlank() &&
                paginaActual.fragment.isNullOrBlank()
            ) {
                webView.evaluateJavascript(evento, null)
            }
        } catch (_: Exception) {
            // Un lote no recuperable automáticamente no se comunica a la página.
        }
    }

    /**
     * Accepts only https on the fixed portal host, in any case, with port 443 (given or implied)
     * and the ticket receptor path, with no query or fragment. Example: the same URL with :8443
     * fails.
     */
    private fun receptorTicketsValido(valor: String): Boolean {
        return try {
            val receptor = Uri.parse(valor)
            receptor.scheme == "https" &&
                receptor.host?.lowercase(Locale.ROOT) == "portal.example" &&
                puertoEfectivo(receptor) == 443 &&
                receptor.path == "/tickets/recibir_tickets_android.php" &&
                receptor.query.isNullOrBlank() &&
                receptor.fragment.isNullOrBlank()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Same rules as receptorTicketsValido, but for the cartola receptor path.
     */
    private fun receptorControlTicketsValido(valor: String): Boolean {
        return try {
            val receptor = Uri.parse(valor)
            receptor.scheme == "https" &&
                receptor.host?.lowercase(Locale.ROOT) == "portal.example" &&
                puertoEfectivo(receptor) == 443 &&
                receptor.path == "/tickets/recibir_cartola_mobile.php" &&
                receptor.query.isNullOrBlank() &&
                receptor.fragment.isNullOrBlank()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Unlike the receptor checks, queries and fragments are allowed here; only scheme, host, port
     * and the /tickets/ path prefix are checked.
     */
    private fun urlControlTicketsValida(uri: Uri): Boolean {
        return uri.scheme == "https" &&
            uri.host?.lowercase(Locale.ROOT) == "portal.example" &&
            puertoEfectivo(uri) == 443 &&
            uri.path?.startsWith("/tickets/") == true
    }

    private fun esDocumentoPdf(uri: Uri): Boolean {
        // Only the path is tested, so a .PDF path followed by a query still counts as a PDF.
        return uri.path?.lowercase(Locale.ROOT)?.endsWith(".pdf") == true
    }

    private fun abrirDocumentoExterno(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            // Sin aplicación para abrir el documento no se hace nada.
        }
    }

    /**
     * Returns an explicit port, or else 443 for https, 80 for http and -1 for anything else.
     * Example: https on the fixed host with no port gives 443.
     */
    private fun puertoEfectivo(uri: Uri): Int {
        if (uri.port != -1) return uri.port
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
    }

    /**
     * Any https URL with a host passes, so the portal may be any bank site.
     */
    private fun portalBancoValido(valor: String): Boolean {
        return try {
            val portal = Uri.parse(valor)
            portal.scheme == "https" && !portal.host.isNullOrBlank()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * On devices whose Build.MANUFACTURER matches the constant here, at API 30 or higher, an
     * explanation dialog comes first. On API 33 or higher the notification permission may be
     * requested before the bank opens. Every other device opens the bank directly.
     */
    private fun abrirPortalBanco(portal: String) {
        val xiaomiApi30 = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        if (xiaomiApi30) {
            // Set before the dialog so that the pause caused by the permission request does not
            // make onResume reopen the options.
            retornoBancoEnPreparacion = true
            AlertDialog.Builder(this)
                .setTitle("Descargar cartola")
                .setMessage("Descargue la cartola XLS o XLSX en el banco. Luego toque la notificacion Volver a Control Tickets. Si las notificaciones estan desactivadas, regrese desde el icono de Control Tickets. No necesita cerrar el banco.")
                .setCancelable(false)
                .setPositiveButton("Abrir banco") { _, _ ->
                    if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        portalBancoPorAbrir = portal
                        permisoRetornoBanco.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        abrirBancoConRetorno(portal)
                    }
                }
                .show()
        } else {
            abrirBancoConRetorno(portal)
        }
    }

    private fun abrirBancoConRetorno(portal: String) {
        // The device test is repeated here because this method is also reached from the permission
        // callback.
        val xiaomiApi30 = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        if (xiaomiApi30) {
            val gestor = getSystemService(NotificationManager::class.java)
            // Creating a channel with an id that already exists does not make a second channel.
            gestor.createNotificationChannel(
                NotificationChannel(
                    "ct_retorno_banco",
                    "Regreso del banco",
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
            )
            val canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
            if (canNotify) {
                // CLEAR_TOP with SINGLE_TOP sends the VOLVER_CARTOLA action to a running instance
                // through onNewIntent. Request code 7421 with FLAG_UPDATE_CURRENT reuses one
                // PendingIntent, and FLAG_IMMUTABLE is required from API 31.
                val retorno = PendingIntent.getActivity(
                    this,
                    7421,
                    Intent(this, MainActivity::class.java).apply {
                        action = "cl.prisaza.controltickets.VOLVER_CARTOLA"
                        addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val notificacion = Notification
                    .Builder(this, "ct_retorno_banco")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Volver a Control Tickets")
                    .setContentText("Tras descargar la cartola, toque aqui para continuar.")
                    .setContentIntent(retorno)
                    .setAutoCancel(true)
                    .build()
                // Id 7421 is the one limpiarCapturaApi30 cancels; posting again replaces the
                // earlier notice.
                gestor.notify(7421, notificacion)
            }
        }
        try {
            // The portal opens in an outside app; if no app can handle it, the error page asks the
            // user to start again.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(portal)))
        } catch (_: Exception) {
            mostrarResultadoApi30(
                "No se pudo abrir el banco",
                "Regrese al inicio para intentarlo nuevamente."
            )
        } finally {
            // Cleared on both outcomes so onResume can bring the options back once the user
            // returns.
            retornoBancoEnPreparacion = false
        }
    }
}

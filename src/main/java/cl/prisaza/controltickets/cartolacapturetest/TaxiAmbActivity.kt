/*
 * Fetches a JSON ticket batch from the ticket site using the WebView's session cookie, stores it
 * under its SHA-256 in a private folder, adds a MobileIdentityProof proof and posts everything to
 * the receptor. All network and file work runs on one worker thread started from onCreate, and
 * every screen change goes back through runOnUiThread. On success the receptor's continuar_url is
 * handed to MainActivity and the activity finishes; on any failure the WebView shows an error
 * page.
 */
package cl.prisaza.controltickets.cartolacapturetest

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.AtomicFile
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Sends the driver's TaxiAmb tickets from PortalFlota to Control Tickets. Only MainActivity starts
 * it, after checking tickets_token and tickets_receptor. Each batch is kept in
 * noBackupFilesDir/taxiamb_lotes_pendientes until the portal confirms it (MainActivity deletes it
 * on inicio_proceso.php).
 */
class TaxiAmbActivity : ComponentActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        // JavaScript, DOM storage and cookies are enabled so the sign-in page works and leaves the
        // session cookie that the token path reads back.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        val token = intent.getStringExtra("tickets_token")
        if (token.isNullOrBlank()) {
            // Without a token the driver signs in to PortalFlota; its cookies stay in CookieManager.
            webView.loadUrl("https://portalflota.example/")
            return
        }
        val receptor = intent.getStringExtra("tickets_receptor").orEmpty()
        val recuperacion = intent.getBooleanExtra("tickets_recuperacion_autorizada", false)
        // The cookie and user agent are captured here on the main thread, so the worker thread
        // never touches the WebView; both go unchanged to the ticket fetch and to the identity
        // proof.
        val cookie = CookieManager.getInstance().getCookie("https://portalflota.example/").orEmpty()
        val agente = webView.settings.userAgentString
        mostrarMensaje("Enviando tickets", "Preparando el lote de TaxiAmb.")
        thread {
            try {
                // A recovery launch resends what is already on disk; otherwise a fresh batch is
                // fetched and stored before anything is sent, so a failed send leaves it on disk
                // for recovery.
                val registro = if (recuperacion) lotePendiente() else loteNuevo(cookie, agente)
                val payload = registro.getString("payload")
                val payloadSha256 = registro.getString("payload_sha256")
                val rut = MobileIdentityProof.leerRutAutenticado(cookie, agente)
                // The proof is built from the profile RUT, the session cookie, the token and the
                // batch digest.
                val prueba = MobileIdentityProof.generar(rut, cookie, token, payloadSha256, payloadSha256, agente)
                val continuar = enviarLote(
                    receptor,
                    token,
                    JSONObject()
                        .put("payload", payload)
                        .put("payload_sha256", payloadSha256)
                        .put("rut", rut)
                        .put("prueba", JSONObject(prueba)),
                )
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity receives the
                    // continuation URL through onNewIntent instead of a second instance being
                    // created.
                    startActivity(
                        Intent(this, MainActivity::class.java)
                            .setAction(Intent.ACTION_VIEW)
                            .setData(Uri.parse(continuar))
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                    finish()
                }
            } catch (e: Exception) {
                // The stored batch stays for recovery from the operations centre.
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        mostrarMensaje("No fue posible enviar los tickets", e.message ?: e.javaClass.simpleName)
                    }
                }
            }
        }
    }

    /**
     * noBackupFilesDir is excluded from Android backup, so a stored batch stays on this device.
     */
    private fun carpetaLotes() = File(noBackupFilesDir, "taxiamb_lotes_pendientes")

    private fun lotePendiente(): JSONObject {
        // Exactly one stored batch is required: none or several throw, and LotePrivateFiles.listar
        // itself throws on unexpected files in the folder.
        val archivo = LotePrivateFiles.listar(carpetaLotes()).singleOrNull()
            ?: throw IllegalStateException("No hay un unico lote pendiente para recuperar")
        val registro = JSONObject(String(AtomicFile(archivo).readFully(), Charsets.UTF_8))
        // Recomputing the digest over the stored payload rejects a record that was edited or
        // truncated after it was written.
        check(sha256(registro.getString("payload")) == registro.getString("payload_sha256")) {
            "Integridad de lote inválida"
        }
        return registro
    }

    private fun loteNuevo(cookie: String, agente: String): JSONObject {
        val carpeta = carpetaLotes()
        // A missing folder counts as empty; any listed batch blocks a new fetch, so this path
        // never adds a second batch.
        check(!carpeta.exists() || LotePrivateFiles.listar(carpeta).isEmpty()) {
            "Hay un lote pendiente de confirmacion en Control Tickets"
        }
        val conexion = URL("https://portalflota.example/tickets").openConnection() as HttpURLConnection
        val payload = try {
            // Redirects are not followed, so any 3xx reply fails the HTTP 200 check below.
            conexion.instanceFollowRedirects = false
            conexion.connectTimeout = 15_000
            conexion.readTimeout = 60_000
            conexion.setRequestProperty("Cookie", cookie)
            conexion.setRequestProperty("User-Agent", agente)
            conexion.setRequestProperty("Accept", "application/json")
            check(conexion.responseCode == HttpURLConnection.HTTP_OK) { "PortalFlota respondio HTTP ${conexion.responseCode}" }
            with(MobileIdentityProof) {
                // with brings the readBytesLimitado extension into scope; the cap is 16 * 1024 *
                // 1024 = 16,777,216 bytes.
                conexion.inputStream.use { it.readBytesLimitado(16 * 1024 * 1024) }.toString(Charsets.UTF_8)
            }
        } finally {
            conexion.disconnect()
        }
        val payloadSha256 = sha256(payload)
        val registro = JSONObject()
            .put("version", 2)
            .put("payload", payload)
            .put("payload_sha256", payloadSha256)
            .put("extraido_en_ms", System.currentTimeMillis())
            .put("confirmado", false)
        check(carpeta.isDirectory || carpeta.mkdirs()) { "No se pudo crear el almacenamiento de lotes" }
        val archivo = AtomicFile(File(carpeta, "$payloadSha256.json"))
        // startWrite writes beside the target, finishWrite commits it and failWrite discards the
        // partial write, so the folder never holds a half-written record; the exception is
        // rethrown to reach the error page.
        val salida = archivo.startWrite()
        try {
            salida.write(registro.toString().toByteArray(Charsets.UTF_8))
            archivo.finishWrite(salida)
        } catch (e: Exception) {
            archivo.failWrite(salida)
            throw e
        }
        return registro
    }

    private fun enviarLote(receptor: String, token: String, cuerpo: JSONObject): String {
        val conexion = URL(receptor).openConnection() as HttpURLConnection
        try {
            conexion.requestMethod = "POST"
            // Redirects are not followed here either, so a 3xx reply fails the 2xx check and shows
            // its status.
            conexion.instanceFollowRedirects = false
            conexion.doOutput = true
            conexion.connectTimeout = 30_000
            conexion.readTimeout = 60_000
            conexion.setRequestProperty("X-Control-Tickets-Mobile-Token", token)
            conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conexion.setRequestProperty("Accept", "application/json")
            conexion.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
            val status = conexion.responseCode
            // errorStream can be null when there is no body; that case yields an empty response
            // text.
            val flujo = if (status in 200..299) conexion.inputStream else conexion.errorStream
            val respuesta = flujo?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            check(status in 200..299) { "Servidor HTTP $status: ${respuesta.take(300)}" }
            val json = JSONObject(respuesta)
            val continuar = json.optString("continuar_url")
            // optBoolean defaults to false, so a reply without ok, or with a blank continuar_url,
            // counts as a rejection even on HTTP 200.
            check(json.optBoolean("ok") && continuar.isNotBlank()) { "Los tickets no fueron aceptados por el servidor." }
            return continuar
        } finally {
            conexion.disconnect()
        }
    }

    /**
     * Each byte becomes two lowercase hex digits; a Byte of -1 formats as ff, so the result is
     * always 64 characters.
     */
    private fun sha256(valor: String): String = MessageDigest.getInstance("SHA-256")
        .digest(valor.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    private fun mostrarMensaje(titulo: String, detalle: String) {
        val html = """
            <!doctype html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1">
            </head>
            <body>
                <h2>TaxiAmb</h2>
                <p><strong>${TextUtils.htmlEncode(titulo)}</strong></p>
                <p>${TextUtils.htmlEncode(detalle)}</p>
            </body>
            </html>
        """.trimIndent()
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}

// Stand-in, not part of the app: a small HTTPS server in place of the Control Tickets server
// (portal.example), PortalFlota (portalflota.example) and the update servers (tickets.example,
// qa.tickets.example:8880). stubs/hosts maps those names to 127.0.0.1 and the build's trust store
// trusts its certificate (surefire's argLine), so the app's own code reaches it unchanged.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Security
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    data class Cartola(val token: String, val nombre: String, val tipo: String, val bytes: ByteArray)
    data class Lote(val token: String, val rut: String, val payload: String, val sha256: String)

    /** The signed-in PortalFlota driver: its session cookie, RUT and tickets. */
    const val COOKIE_SESION = "pf_sesion=conductor-7f3a"
    const val RUT_CONDUCTOR = "12345678-5"
    val ticketsConductor = JSONArray()
        .put(JSONObject().put("folio", 1001).put("fecha", "2026-12-01").put("monto", 15200))
        .put(JSONObject().put("folio", 1002).put("fecha", "2026-12-02").put("monto", 9800))

    val cartolas = CopyOnWriteArrayList<Cartola>()
    val lotes = CopyOnWriteArrayList<Lote>()
    private val tokensUsados = mutableSetOf<String>()

    private val dir = File(System.getProperty("stub.dir", "target/stub"))
    val apk: ByteArray by lazy { File(dir, "control-tickets.apk").readBytes() }
    /** The versionCode announced in version-*.json: -Dstub.anuncio, else the built APK's stub.apk.versionCode. */
    private fun anuncio() = (System.getProperty("stub.anuncio") ?: System.getProperty("stub.apk.versionCode", "43")).toLong()
    var versionAnunciada = anuncio()
    /** When set, /perfil serves this HTML in place of the driver's profile. */
    var perfil: String? = null
    /** When set, the APK served differs from the bytes whose sha256 is announced. */
    var apkAlterado = false

    private var servidores: List<HttpsServer>? = null

    @Synchronized
    fun iniciar() {
        if (servidores != null) return
        val claves = KeyStore.getInstance("PKCS12").apply {
            File(dir, "servidor.p12").inputStream().use { load(it, "stubstub".toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(claves, "stubstub".toCharArray())
        val tls = SSLContext.getInstance("TLS", Security.getProvider("Conscrypt") ?: org.conscrypt.Conscrypt.newProvider())
        tls.init(kmf.keyManagers, null, null)
        servidores = listOf(443, 8880).map { puerto ->
            HttpsServer.create(InetSocketAddress("127.0.0.1", puerto), 16).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                createContext("/") { atender(it) }
                start()
            }
        }
    }

    fun limpiar() {
        cartolas.clear(); lotes.clear()
        synchronized(tokensUsados) { tokensUsados.clear() }
        versionAnunciada = anuncio()
        apkAlterado = false
        perfil = null
    }

    private fun atender(ex: HttpExchange) = try {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val ruta = "$host${ex.requestURI.path}"
        try {
            when {
                ruta == "portal.example/tickets/recibir_cartola_mobile.php" && ex.requestMethod == "POST" -> recibirCartola(ex)
                ruta == "portal.example/tickets/recibir_tickets_android.php" && ex.requestMethod == "POST" -> recibirTickets(ex)
                ruta == "portalflota.example/perfil" -> portalFlota(ex) {
                    perfil ?: "<html><body><form><input type=\"text\" id=\"rut\" value=\"${RUT_CONDUCTOR.substring(0, 2)}.${RUT_CONDUCTOR.substring(2, 5)}.${RUT_CONDUCTOR.substring(5)}\" readonly></form></body></html>"
                }
                ruta == "portalflota.example/tickets" -> portalFlota(ex) {
                    JSONObject().put("rut", RUT_CONDUCTOR).put("tickets", ticketsConductor).toString()
                }
                ruta == "tickets.example/tickets/android/version-pro.json" ->
                    version(ex, "https://tickets.example/tickets/android/control-tickets-pro.apk")
                ruta == "qa.tickets.example/tickets/android/version-qa.json" ->
                    version(ex, "https://qa.tickets.example:8880/tickets/android/control-tickets-qa.apk")
                ruta == "tickets.example/tickets/android/control-tickets-pro.apk" ||
                    ruta == "qa.tickets.example/tickets/android/control-tickets-qa.apk" -> {
                    val bytes = if (apkAlterado) apk.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() } else apk
                    responder(ex, 200, bytes, "application/vnd.android.package-archive")
                }
                else -> responder(ex, 404, "no encontrado".toByteArray(), "text/plain")
            }
        } catch (e: Exception) {
            responder(ex, (e as? Rechazo)?.codigo ?: 400, JSONObject().put("ok", false).put("error", e.message).toString().toByteArray(), "application/json")
        }
    } finally {
        ex.close()
    }

    private class Rechazo(val codigo: Int, mensaje: String) : Exception(mensaje)

    private fun responder(ex: HttpExchange, codigo: Int, cuerpo: ByteArray, tipo: String) {
        ex.responseHeaders.add("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, cuerpo.size.toLong())
        ex.responseBody.write(cuerpo)
    }

    /** The request's mobile token; a token is used up only by a request that is accepted. */
    private fun tokenNuevo(ex: HttpExchange): String {
        val token = ex.requestHeaders.getFirst("X-Control-Tickets-Mobile-Token").orEmpty()
        if (!token.matches(Regex("[a-f0-9]{64}"))) throw Rechazo(401, "token invalido")
        synchronized(tokensUsados) { if (token in tokensUsados) throw Rechazo(409, "token ya usado") }
        return token
    }

    private fun usar(token: String) = synchronized(tokensUsados) {
        if (!tokensUsados.add(token)) throw Rechazo(409, "token ya usado")
    }

    private fun recibirCartola(ex: HttpExchange) {
        val token = tokenNuevo(ex)
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isEmpty()) throw Rechazo(400, "sin multipart")
        val cuerpo = ex.requestBody.readBytes()
        val texto = String(cuerpo, Charsets.ISO_8859_1)
        val parte = texto.split("--$boundary").firstOrNull { it.contains("name=\"cartola\"") }
            ?: throw Rechazo(400, "falta la parte cartola")
        val cabecera = parte.substringBefore("\r\n\r\n")
        val datos = parte.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val nombre = Regex("filename=\"([^\"]*)\"").find(cabecera)?.groupValues?.get(1).orEmpty()
        val tipo = Regex("Content-Type: *([^\r\n]+)", RegexOption.IGNORE_CASE).find(cabecera)?.groupValues?.get(1).orEmpty()
        if (datos.isEmpty()) throw Rechazo(400, "cartola vacia")
        usar(token)
        cartolas += Cartola(token, nombre, tipo, datos.toByteArray(Charsets.ISO_8859_1))
        val continuar = "https://portal.example/tickets/preparar_proceso_completo.php?mobile_token=$token"
        responder(ex, 200, JSONObject().put("ok", true).put("continuar_url", continuar).toString().toByteArray(), "application/json")
    }

    private fun recibirTickets(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("X-Control-Tickets-Mobile-Token").orEmpty()
        val cuerpo = JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8))
        val payload = cuerpo.getString("payload")
        val sha = cuerpo.getString("payload_sha256")
        val rut = cuerpo.getString("rut")
        if (hex(MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))) != sha) {
            throw Rechazo(422, "payload_sha256 no corresponde")
        }
        val prueba = cuerpo.getJSONObject("prueba")
        val cadena = prueba.getJSONArray("cadena")
        if (cadena.length() !in 3..8) throw Rechazo(422, "cadena de atestacion invalida")
        val certificado = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(cadena.getString(0)))) as X509Certificate
        val firmada = "CT-ANDROID-V1\n$token\n$rut\n$sha\n$sha".toByteArray(Charsets.UTF_8)
        val valida = Signature.getInstance("SHA256withECDSA").run {
            initVerify(certificado.publicKey)
            update(firmada)
            verify(Base64.getDecoder().decode(prueba.getString("firma")))
        }
        if (!valida) throw Rechazo(422, "firma invalida")
        if (rut != RUT_CONDUCTOR) throw Rechazo(403, "rut distinto al de la sesion")
        usar(tokenNuevo(ex))
        lotes += Lote(token, rut, payload, sha)
        val continuar = "https://portal.example/tickets/inicio_proceso.php?lote=$sha"
        responder(ex, 200, JSONObject().put("ok", true).put("continuar_url", continuar).toString().toByteArray(), "application/json")
    }

    private fun portalFlota(ex: HttpExchange, pagina: () -> String) {
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
        if (COOKIE_SESION !in cookies) {
            ex.responseHeaders.add("Location", "https://portalflota.example/login")
            ex.sendResponseHeaders(302, -1)
            return
        }
        responder(ex, 200, pagina().toByteArray(), if (ex.requestURI.path == "/perfil") "text/html" else "application/json")
    }

    private fun version(ex: HttpExchange, apkUrl: String) {
        val json = JSONObject()
            .put("versionCode", versionAnunciada)
            .put("versionName", "1.8.$versionAnunciada")
            .put("apkUrl", apkUrl)
            .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)))
        responder(ex, 200, json.toString().toByteArray(), "application/json")
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}

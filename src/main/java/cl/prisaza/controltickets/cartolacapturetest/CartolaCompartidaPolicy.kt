/*
 * Validates a shared bank statement PDF before use. It checks that a portal address is an HTTPS
 * Mercado Pago page, picks exactly one content URI from a stream value and clip values, and reads
 * the data only after confirming the "%PDF-" header and a 10 MiB cap. The functions keep no state,
 * and each rejection is an IllegalArgumentException with a user-facing Spanish message.
 */
package cl.prisaza.controltickets.cartolacapturetest

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.util.Locale

internal object CartolaCompartidaPolicy {
    const val MAX_BYTES = 10 * 1024 * 1024

    fun portalMercadoPago(portal: String): Boolean = runCatching {
        val uri = URI(portal)
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.host?.lowercase(Locale.ROOT) in setOf("mercadopago.cl", "www.mercadopago.cl") &&
            uri.userInfo == null &&
            uri.port in setOf(-1, 443)
    }.getOrDefault(false)

    fun uriUnica(stream: String?, clips: List<String>): String {
        if (clips.size > 1) throw IllegalArgumentException("Comparta una sola cartola PDF.")
        val uris = (listOfNotNull(stream) + clips).distinct()
        if (uris.size != 1) throw IllegalArgumentException("No se recibio un unico archivo PDF.")
        val uri = uris.single()
        val parsed = URI(uri)
        if (parsed.scheme != "content" || parsed.rawAuthority.isNullOrBlank() ||
            parsed.userInfo != null
        ) {
            throw IllegalArgumentException("Comparta el archivo PDF, no un enlace.")
        }
        return uri
    }

    /**
     * This requires an accepted portal, an expiry strictly later than ahora, and a continuar that
     * is empty or only whitespace.
     */
    fun pasoVigente(portal: String, vence: Long, ahora: Long, continuar: String): Boolean =
        portalMercadoPago(portal) && vence > ahora && continuar.isBlank()

    fun leerPdf(entrada: InputStream): ByteArray {
        val encabezado = ByteArray(5)
        repeat(encabezado.size) {
            val read = entrada.read()
            if (read < 0) throw IllegalArgumentException("El archivo recibido no es un PDF.")
            encabezado[it] = read.toByte()
        }
        if (!encabezado.contentEquals("%PDF-".toByteArray(Charsets.US_ASCII))) {
            throw IllegalArgumentException("El archivo recibido no es un PDF.")
        }
        val salida = ByteArrayOutputStream().apply { write(encabezado) }
        var finSeguro = false
        val bloque = ByteArray(8192)
        while (!finSeguro) {
            val read = entrada.read(bloque)
            if (read < 0) {
                finSeguro = true
            } else if (read == 0) {
                // A zero-length block read: fall back to a single-byte read to detect the end
                val next = entrada.read()
                if (next < 0) finSeguro = true else {
                    if (salida.size() >= MAX_BYTES) throw IllegalArgumentException("El PDF supera el limite de 10 MB.")
                    salida.write(next)
                }
            } else {
                // The check runs before writing, so the total never exceeds MAX_BYTES; with
                // 10485000 bytes buffered, only 760 more fit, so an 8192-byte block is rejected.
                if (read > MAX_BYTES - salida.size()) throw IllegalArgumentException("El PDF supera el limite de 10 MB.")
                salida.write(bloque, 0, read)
            }
        }
        return salida.toByteArray()
    }
}

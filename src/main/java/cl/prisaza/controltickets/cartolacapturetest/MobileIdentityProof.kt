/*
 * Proves, with a hardware-backed key, that the phone's portal session belongs to a given RUT and
 * binds that proof to a challenge, a hash and a batch id. generar first compares the caller's RUT
 * with the one that leerRutAutenticado reads from the profile page. It then builds a payload and
 * creates a one-off Android Keystore EC key whose attestation challenge is the payload's SHA-256.
 * It signs the payload and returns the certificate chain and the signature as JSON. Failures
 * surface as IllegalStateException with a CT_LOCAL_ code naming the step, and the temporary key
 * entry is removed in a finally block.
 */
package cl.prisaza.controltickets.cartolacapturetest

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.Html
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object MobileIdentityProof {
    /**
     * Sends the caller's cookie and user agent, reads at most 2 MiB of HTML and returns the RUT as
     * body-verifier; for example, a value "12.345.678-k" normalizes to "12345678K" and returns
     * "12345678-K".
     */
    fun leerRutAutenticado(
        cookie: String,
        agente: String,
    ): String {
        require(cookie.isNotBlank())
        val conexion = URL("https://portalflota.example/perfil").openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so any redirect gives a non-200 code and is rejected
            // instead of a different page being parsed.
            conexion.instanceFollowRedirects = false
            conexion.connectTimeout = 10_000
            conexion.readTimeout = 15_000
            conexion.setRequestProperty("Cookie", cookie)
            conexion.setRequestProperty("User-Agent", agente)
            conexion.setRequestProperty("Accept", "text/html")
            if (conexion.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("No se pudo confirmar el titular en el celular")
            }
            val html = conexion.inputStream.use { it.readBytesLimitado(2 * 1024 * 1024) }.toString(Charsets.UTF_8)
            // Exactly one <input id="rut"> must carry the authenticated holder's RUT
            val campo = Regex("<input\\b[^>]*>", RegexOption.IGNORE_CASE).findAll(html)
                .mapNotNull { etiqueta ->
                    val atributos = Regex(
                        """([A-Za-z_:][A-Za-z0-9_.:-]*)\s*=\s*(["'])(.*?)\2""",
                        RegexOption.DOT_MATCHES_ALL,
                    ).findAll(etiqueta.value).associate { match ->
                        match.groupValues[1].lowercase() to match.groupValues[3]
                    }
                    // Attribute names are lowercased, but id must equal "rut" exactly and values
                    // must be quoted; zero or several matching inputs make singleOrNull return
                    // null and throw.
                    atributos["value"].takeIf { atributos["id"] == "rut" }
                }
                .toList()
                .singleOrNull()
                ?: throw IllegalStateException("Perfil PortalFlota no verificable")
            // Decodes HTML entities, uppercases k and strips dots, dashes and spaces, leaving only
            // digits and K.
            val normalizado = Html.fromHtml(campo, Html.FROM_HTML_MODE_LEGACY)
                .toString()
                .uppercase()
                .replace(Regex("[^0-9K]"), "")
            // Two to nine characters means one to eight body characters plus one verifier, the
            // shape generar's RUT pattern accepts.
            if (normalizado.length !in 2..9) {
                throw IllegalStateException("El perfil no contiene un RUT valido")
            }
            return "${normalizado.dropLast(1)}-${normalizado.last()}"
        } finally {
            conexion.disconnect()
        }
    }

    /**
     * Exact string comparison, so the expected RUT must have no dots and an uppercase K to match.
     */
    private fun validarTitular(rut: String, cookie: String, agente: String) {
        if (leerRutAutenticado(cookie, agente) != rut) {
            throw IllegalStateException("El RUT de la sesion no corresponde al lote")
        }
    }

    /**
     * Reads 8 KiB chunks and throws as soon as the total would pass max; a body of exactly max
     * bytes is accepted.
     */
    internal fun InputStream.readBytesLimitado(max: Int): ByteArray {
        val salida = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val leido = read(buffer)
            if (leido < 0) break
            if (salida.size() + leido > max) throw IllegalStateException("Respuesta fuera de limite")
            salida.write(buffer, 0, leido)
        }
        return salida.toByteArray()
    }

    /**
     * Returns JSON whose "cadena" holds the Base64 DER certificates and whose "firma" holds the
     * Base64 ECDSA signature.
     */
    fun generar(
        rut: String,
        cookie: String,
        desafio: String,
        hash: String,
        loteId: String,
        agente: String,
    ): String {
        require(Regex("^[0-9]{1,8}-[0-9K]$").matches(rut))
        // Each of the three values must be exactly 64 lowercase hex characters.
        require(listOf(desafio, hash, loteId).all { it.matches(Regex("^[a-f0-9]{64}$")) })
        try {
            // The session check runs before any key is created, and its errors are reported as
            // CT_LOCAL_PERFIL.
            validarTitular(rut, cookie, agente)
        } catch (e: Exception) {
            throw IllegalStateException("CT_LOCAL_PERFIL", e)
        }
        // A verifier must rebuild these exact newline-separated bytes to check both the signature
        // and the attestation challenge.
        val payload =
            "CT-ANDROID-V1\n$desafio\n$rut\n$hash\n$loteId".toByteArray(Charsets.UTF_8)
        val challenge = MessageDigest.getInstance("SHA-256").digest(payload)
        // A random alias keeps concurrent calls from sharing a key entry.
        val alias = "ct.continuidad.${UUID.randomUUID()}"
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Tracks the step in progress so failures report where they happened
        var etapa = "CLAVE"
        try {
            val generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore",
            )
            // The certificate runs from five minutes before now to 24 hours after, and the
            // attestation challenge ties the key certificate to the payload digest.
            generator.initialize(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge)
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .setCertificateNotBefore(
                        Date(System.currentTimeMillis() - 5 * 60 * 1000L)
                    )
                    .setCertificateNotAfter(
                        Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000L)
                    )
                    .build(),
            )
            val clave = generator.generateKeyPair()
            etapa = "FIRMA"
            val firma = Signature.getInstance("SHA256withECDSA").run {
                initSign(clave.private)
                update(payload)
                sign()
            }
            etapa = "CADENA"
            val cadena = JSONArray()
            val certificados = store.getCertificateChain(alias)
            // Only chains of three to eight certificates are accepted.
            if (certificados.size !in 3..8) {
                throw IllegalStateException("El celular no entrego una atestacion compatible")
            }
            certificados
                .forEach { cadena.put(Base64.encodeToString(it.encoded, Base64.NO_WRAP)) }
            val respuesta = JSONObject()
                .put("cadena", cadena)
                .put("firma", Base64.encodeToString(firma, Base64.NO_WRAP))
                .toString()
            // A failure here is still reported as CT_LOCAL_CADENA, because etapa has not changed.
            check(respuesta.length <= 90_000)
            return respuesta
        } catch (e: Exception) {
            // For example, an error inside sign() becomes CT_LOCAL_FIRMA.
            throw IllegalStateException("CT_LOCAL_$etapa", e)
        } finally {
            if (store.containsAlias(alias)) store.deleteEntry(alias)
        }
    }
}

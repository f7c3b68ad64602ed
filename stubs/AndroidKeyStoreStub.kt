// Stand-in, not part of the app: the device's AndroidKeyStore, which the host JVM lacks. A JCA
// provider under that name whose EC KeyPairGenerator takes a KeyGenParameterSpec, makes a P-256 key
// and a chain of certificates (leaf first, carrying the attestation challenge) up to a local root.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "Stand-in of the device's AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyPairGenerator.EC", Generador::class.java.name)
    }

    companion object {
        /** Certificates in each generated chain; the device gives 3 or more. */
        var longitudCadena = 3
        internal val entradas = ConcurrentHashMap<String, Pair<PrivateKey, Array<X509Certificate>>>()

        fun instalar() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        }

        private fun parEc(): KeyPair =
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        private fun certificado(
            sujeto: String, clave: KeyPair, emisor: String, firmante: PrivateKey, ca: Boolean,
            desde: Date, hasta: Date, serie: BigInteger, desafio: ByteArray?,
        ): X509Certificate {
            val constructor = JcaX509v3CertificateBuilder(X500Name("CN=$emisor"), serie, desde, hasta, X500Name("CN=$sujeto"), clave.public)
                .addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
            // The attestation extension's OID, holding only the challenge in this stand-in.
            desafio?.let { constructor.addExtension(ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, DEROctetString(it)) }
            return JcaX509CertificateConverter().getCertificate(constructor.build(JcaContentSignerBuilder("SHA256withECDSA").build(firmante)))
        }
    }

    class Generador : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec)
            // Always a P-256 pair, whatever key size or curve the spec asks for, unlike the
            // device's AndroidKeyStore, which generates the key the KeyGenParameterSpec describes.
            val par = parEc()
            val desde = spec.certificateNotBefore
            val hasta = spec.certificateNotAfter
            var emisor = "Raiz de atestacion"
            var claveEmisor = parEc()
            val cadena = ArrayList<X509Certificate>()
            cadena += certificado(emisor, claveEmisor, emisor, claveEmisor.private, true, desde, hasta, BigInteger.TEN, null)
            repeat(longitudCadena - 2) { i ->
                val intermedia = parEc()
                val nombre = "Intermedia $i"
                cadena.add(0, certificado(nombre, intermedia, emisor, claveEmisor.private, true, desde, hasta, BigInteger.valueOf(20L + i), null))
                emisor = nombre
                claveEmisor = intermedia
            }
            cadena.add(0, certificado(spec.keystoreAlias, par, emisor, claveEmisor.private, false, desde, hasta, spec.certificateSerialNumber, spec.attestationChallenge))
            entradas[spec.keystoreAlias] = par.private to cadena.toTypedArray()
            return par
        }
    }

    class Almacen : KeyStoreSpi() {
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entradas[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entradas[alias]?.second?.map { it as Certificate }?.toTypedArray()
        override fun engineGetCertificate(alias: String): Certificate? = entradas[alias]?.second?.first()
        /**
         * Always null here. The device's AndroidKeyStore reports when the entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing keys is refused here, while the device's AndroidKeyStore accepts key entries
         * set this way.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entradas.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entradas.keys.toList())
        override fun engineContainsAlias(alias: String) = entradas.containsKey(alias)
        override fun engineSize() = entradas.size
        override fun engineIsKeyEntry(alias: String) = entradas.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entradas.entries.firstOrNull { it.value.second.first() == cert }?.key
    }
}

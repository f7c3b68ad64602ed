/*
 * Accepts one shared PDF statement from a share intent and reads its bytes. esSolicitud recognizes
 * both send actions, obtenerUri passes the EXTRA_STREAM URI and the clip URIs to
 * CartolaCompartidaPolicy.uriUnica to settle on one URI, and leerPdf opens that URI through the
 * content resolver for the policy to read.
 */
package cl.prisaza.controltickets.cartolacapturetest

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

object CartolaCompartidaEntry {
    private val solicitudes = setOf(
        Intent.ACTION_SEND,
        Intent.ACTION_SEND_MULTIPLE
    )

    fun habilitada(): Boolean = true

    fun esSolicitud(intent: Intent?): Boolean {
        return intent?.action in solicitudes
    }

    /**
     * ACTION_SEND_MULTIPLE passes esSolicitud but is rejected here, as is a missing or non-PDF
     * type.
     */
    fun obtenerUri(intent: Intent): Uri {
        if (intent.action != Intent.ACTION_SEND ||
            intent.type?.equals("application/pdf", ignoreCase = true) != true) {
            throw IllegalArgumentException(
                "Comparta una sola cartola en formato PDF."
            )
        }

        val stream = IntentCompat.getParcelableExtra(
            intent,
            Intent.EXTRA_STREAM,
            Uri::class.java
        )
        // A clip item without a URI, such as shared text, rejects the whole share; no clip data
        // gives an empty list.
        val clips = intent.clipData
            ?.let { clip ->
                (0 until clip.itemCount).map { index ->
                    clip.getItemAt(index).uri?.toString()
                        ?: throw IllegalArgumentException(
                            "Comparta el archivo PDF, no texto ni vinculos."
                        )
                }
            }
            .orEmpty()

        return Uri.parse(
            CartolaCompartidaPolicy.uriUnica(stream?.toString(), clips)
        )
    }

    /**
     * A null stream from openInputStream becomes an IllegalStateException; the stream is closed
     * after the policy reads it.
     */
    fun leerPdf(context: Context, uri: Uri): ByteArray {
        return context.contentResolver.openInputStream(uri)
            ?.use { CartolaCompartidaPolicy.leerPdf(it) }
            ?: throw IllegalStateException("No se pudo abrir el PDF compartido.")
    }
}

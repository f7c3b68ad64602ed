/*
 * Picks the newest statement file from a listing, keeping only non-empty .xls, .xlsx or .pdf names
 * that start with one of four prefixes, compared in lowercase.
 */
package cl.prisaza.controltickets.cartolacapturetest

import java.util.Locale

internal object CartolaFolderPolicy {
    data class Archivo(
        val id: String,
        val nombre: String,
        val modificado: Long,
        val bytes: Long,
    )

    /**
     * Returns null when nothing matches or the choice is ambiguous; for example, two matches both
     * modified at 500 give null, while 600 and 500 give the 600 file.
     */
    fun masReciente(archivos: List<Archivo>): Archivo? {
        val cartolas = archivos
            .filter { archivo ->
                val nombre = archivo.nombre.lowercase(Locale.ROOT)
                archivo.bytes > 0L && (
                    nombre.endsWith(".xls") ||
                        nombre.endsWith(".xlsx") ||
                        nombre.endsWith(".pdf")
                    ) && (
                    nombre.startsWith("settlement") ||
                        nombre.startsWith("account_statement") ||
                        nombre.startsWith("cartola") ||
                        nombre.startsWith("estado_de_cuenta")
                    )
            }
            .sortedByDescending { it.modificado }
        val actual = cartolas.firstOrNull() ?: return null
        // Ambiguous when the newest file has no timestamp or ties with the next one
        if (actual.modificado <= 0L || cartolas.size > 1 && actual.modificado == cartolas[1].modificado) {
            return null
        }
        return actual
    }
}

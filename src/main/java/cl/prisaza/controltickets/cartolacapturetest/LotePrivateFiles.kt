/*
 * Lists the JSON records in a private folder, but fails if the folder holds any entry other than
 * those records, their .new/.bak variants, or the review subdirectory.
 */
package cl.prisaza.controltickets.cartolacapturetest

import java.io.File

internal object LotePrivateFiles {
    fun listar(carpeta: File): List<File> {
        val todos = carpeta.listFiles()
            ?: throw IllegalStateException("No se pudo enumerar el almacenamiento privado")
        // Comparing canonical paths means a symlink named revision_detalle_pago that resolves
        // outside this folder counts as unknown.
        val canonica = carpeta.canonicalFile
        // Anything other than the review directory or JSON entries (with .new/.bak variants) is unexpected
        val archivos = todos
            .filterNot {
                (
                    it.name == "revision_detalle_pago" &&
                        it.isDirectory && it.canonicalFile.parentFile == canonica
                    ) || (
                    it.isFile && it.name.matches(Regex("[a-f0-9]{64}\\.json(?:\\.new|\\.bak)?"))
                    )
            }
        // A single stray file such as "notes.txt" makes the whole listing throw
        // IllegalStateException.
        check(archivos.isEmpty()) { "Archivos privados desconocidos; requiere revision" }
        return todos
            .filter { it.isFile && it.name.matches(Regex("[a-f0-9]{64}\\.json")) }
    }
}

// Stand-in, not part of the app: the system's documents provider and document pickers. It serves the
// files of a folder on disk as documents (id = absolute path), with tree URIs for folders as
// ACTION_OPEN_DOCUMENT_TREE hands them out, and answers a picker the activity started.
package stubs

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DocumentosStub : ContentProvider() {
    companion object {
        const val AUTORIDAD = "stubs.documentos"

        fun instalar() {
            Robolectric.setupContentProvider(DocumentosStub::class.java, AUTORIDAD)
        }

        /** What the file picker returns for a file. */
        fun uri(archivo: File): Uri = DocumentsContract.buildDocumentUri(AUTORIDAD, archivo.absolutePath)

        /** What the folder picker returns for a folder. */
        fun arbol(carpeta: File): Uri = DocumentsContract.buildTreeDocumentUri(AUTORIDAD, carpeta.absolutePath)

        /** Answers the picker the activity started last: RESULT_OK with the URI, or cancelled for null. */
        fun responderSelector(activity: Activity, uri: Uri?): Intent {
            shadowOf(Looper.getMainLooper()).idle()
            val pedido = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "ningun selector abierto" }
            val respuesta = uri?.let { Intent().setData(it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            shadowOf(activity).receiveResult(pedido.intent, if (uri != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, respuesta)
            shadowOf(Looper.getMainLooper()).idle()
            return pedido.intent
        }
    }

    private fun archivo(uri: Uri) = File(DocumentsContract.getDocumentId(uri))

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val base = archivo(uri)
        val archivos = if (uri.lastPathSegment == "children") base.listFiles().orEmpty().toList() else listOf(base)
        val columnas = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE)
        return MatrixCursor(columnas).apply {
            archivos.filter { it.exists() }.forEach { f ->
                addRow(columnas.map { columna ->
                    when (columna) {
                        Document.COLUMN_DOCUMENT_ID -> f.absolutePath
                        Document.COLUMN_DISPLAY_NAME, OpenableColumns.DISPLAY_NAME -> f.name
                        Document.COLUMN_LAST_MODIFIED -> f.lastModified()
                        Document.COLUMN_SIZE, OpenableColumns.SIZE -> f.length()
                        Document.COLUMN_MIME_TYPE -> getType(uri)
                        else -> null
                    }
                })
            }
        }
    }

    override fun getType(uri: Uri): String? {
        val f = archivo(uri)
        if (f.isDirectory) return Document.MIME_TYPE_DIR
        return when (f.extension.lowercase()) {
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "xls" -> "application/vnd.ms-excel"
            "pdf" -> "application/pdf"
            else -> "application/octet-stream"
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = archivo(uri)
        if (!f.isFile) throw FileNotFoundException(f.path)
        // Always opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Insert, delete and update do nothing and report null or 0. The platform's DocumentsProvider
     * throws UnsupportedOperationException for these.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/*
 * Runs the app's self-update flow. check chooses metadata and APK URLs from the package name, then
 * reads a small JSON file on a background thread and compares its versionCode with the installed
 * one. If the user agrees to update, download streams the APK into the cache directory while
 * hashing it, then checks its size, SHA-256, package name and version before install hands it to
 * the system installer through a FileProvider URI. One InstallState per check call, together with
 * a lifecycle observer, lets the flow resume after the permission screen or the installer, and
 * continueOnce makes onContinue run at most once.
 */
package cl.prisaza.controltickets.cartolacapturetest

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

object AppUpdateManager {
    private const val TAG = "CT-Actualizador"
    private const val QA_PACKAGE = "cl.prisaza.controltickets.cartolacapturetest.qa"
    private const val PROD_PACKAGE = "cl.prisaza.controltickets"
    private const val QA_METADATA_URL = "https://qa.tickets.example:8880/tickets/android/version-qa.json"
    private const val PROD_METADATA_URL = "https://tickets.example/tickets/android/version-pro.json"
    private const val QA_APK_URL = "https://qa.tickets.example:8880/tickets/android/control-tickets-qa.apk"
    private const val PROD_APK_URL = "https://tickets.example/tickets/android/control-tickets-pro.apk"
    private const val MIME_APK = "application/vnd.android.package-archive"
    /**
     * 80 MiB, that is 83,886,080 bytes, checked both against the declared Content-Length and
     * against the running byte count.
     */
    private const val MAX_APK_BYTES = 80L * 1024 * 1024
    /**
     * Background threads post every dialog, toast and install call here, so shared state and
     * continueOnce are only touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Must run on the main thread because it registers a lifecycle observer. For any package other
     * than the QA and production ones, onContinue runs at once and nothing else happens.
     */
    fun check(activity: ComponentActivity, onContinue: () -> Unit = {}) {
        val endpoint = endpoint(activity)
        if (endpoint == null) { onContinue(); return }
        val state = InstallState()
        val reference = WeakReference(activity)
        // Captured by continueOnce. All callers reach it on the main thread, so a plain local is
        // enough to stop a second call.
        var handled = false
        // Calls onContinue at most once; waits for the activity to be resumed first.
        fun continueOnce() {
            val current = reference.get()
            if (handled || current == null || state.destroyed || current.isFinishing || current.isDestroyed) {
                return
            }
            // When the activity is only started or paused, the call is deferred, and the
            // observer's third branch replays it on the next onResume.
            if (!current.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                state.continueWhenResumed = true
                return
            }
            handled = true
            state.continueWhenResumed = false
            state.continueAction = null
            onContinue()
        }
        // Stored so that install and download failures, which only receive the state, can end the
        // flow.
        state.continueAction = ::continueOnce
        // Resumes the flow after returning from the permission screen or the system installer.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                // Branch order matters: a return from the permission screen is handled first, then
                // a return from the installer, then a deferred continue.
                when {
                    state.waitingForPermission -> {
                        state.waitingForPermission = false
                        // Coming back without the permission drops the pending APK and continues.
                        // With the permission granted, install is retried with the same file.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                            state.pending = null
                            state.continueAction?.invoke()
                        } else {
                            state.pending?.let { install(activity, it, state) }
                        }
                    }
                    // The installer's result is not inspected here; any return to a resumed
                    // activity ends the flow.
                    state.installerOpen -> {
                        state.installerOpen = false
                        state.continueAction?.invoke()
                    }
                    state.continueWhenResumed -> state.continueAction?.invoke()
                }
            }

            // Clearing these turns later posted callbacks and continueAction calls into no-ops for
            // a destroyed activity.
            override fun onDestroy(owner: LifecycleOwner) {
                state.destroyed = true
                state.continueAction = null
                state.continueWhenResumed = false
                state.waitingForPermission = false
                state.pending = null
            }
        })

        thread(name = "ct-version-check") {
            try {
                // The response is capped at 16,384 bytes, so an oversized body fails as METADATA
                // instead of being parsed.
                val json = String(readLimited(endpoint.metadata, 16_384), Charsets.UTF_8)
                val metadata = JSONObject(json)
                // The metadata must name exactly the built-in APK URL. The download itself always
                // uses endpoint.apk.
                if (metadata.getString("apkUrl") != endpoint.apk) {
                    throw UpdateFailure("METADATA", "URL inesperada")
                }
                // After lowercasing, the hash must be exactly 64 hex characters, which is the same
                // format that download builds from its digest.
                val sha = metadata.getString("sha256").lowercase(Locale.ROOT)
                if (!sha.matches(Regex("^[a-f0-9]{64}$"))) {
                    throw UpdateFailure("METADATA", "SHA256 invalido")
                }
                val release = Release(
                    code = metadata.getLong("versionCode"),
                    name = metadata.optString("versionName"),
                    sha256 = sha
                )
                // If the activity has already been collected, the thread ends without calling
                // onContinue.
                val current = reference.get() ?: return@thread
                if (state.destroyed) return@thread
                // An equal or lower code means there is no update. For example, installed 42 and
                // metadata 42 simply continues.
                if (release.code <= installedVersion(current)) {
                    main.post {
                        val live = reference.get()
                        if (live != null && !state.destroyed && !live.isFinishing && !live.isDestroyed) {
                            continueOnce()
                        }
                    }
                    return@thread
                }
                main.post {
                    val live = reference.get()
                    if (live == null || state.destroyed || live.isFinishing || live.isDestroyed) return@post
                    val name = if (release.name.isBlank()) "" else " (${release.name})"
                    AlertDialog.Builder(live)
                        .setTitle("Actualización disponible")
                        .setMessage("Hay una nueva versión de Control de Tickets$name.")
                        .setNegativeButton("Más tarde") { _, _ -> continueOnce() }
                        .setPositiveButton("Actualizar") { _, _ ->
                            download(reference, state, release, endpoint.apk)
                        }
                        .setOnCancelListener { continueOnce() }
                        .show()
                }
            } catch (error: Exception) {
                // Any failure, including a missing JSON key or a bad URL match, is logged and
                // treated as if there were no update.
                Log.e(TAG, "Consulta de version: ${error.javaClass.simpleName}: ${error.message}")
                main.post {
                    val current = reference.get()
                    if (current != null && !state.destroyed && !current.isFinishing && !current.isDestroyed) {
                        continueOnce()
                    }
                }
            }
        }
    }

    /**
     * Writes to a .part file and only renames it to the final name after the size and hash checks
     * pass, so a half-written file never has the installable name.
     */
    private fun download(
        activityRef: WeakReference<ComponentActivity>,
        state: InstallState,
        release: Release,
        url: String
    ) {
        thread(name = "ct-apk-download") {
            val activity = activityRef.get() ?: return@thread
            val directory = File(activity.cacheDir, "actualizaciones")
            val part = File(directory, "control-tickets-update.apk.part")
            val apk = File(directory, "control-tickets-update.apk")
            var step = "DESCARGA"
            try {
                if (!directory.isDirectory && !directory.mkdirs()) throw UpdateFailure(step, "No se pudo crear cache")
                val connection = connection(url)
                try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw UpdateFailure(step, "HTTP ${connection.responseCode}")
                    }
                    // This is -1 when the server sends no length. In that case only the running
                    // count inside the loop limits the size.
                    val expected = connection.contentLengthLong
                    if (expected > MAX_APK_BYTES) throw UpdateFailure(step, "Archivo demasiado grande")
                    val digest = MessageDigest.getInstance("SHA-256")
                    var downloaded = 0L
                    connection.inputStream.use { input ->
                        part.outputStream().use { output ->
                            val buffer = ByteArray(16_384)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                downloaded += read
                                if (downloaded > MAX_APK_BYTES) throw UpdateFailure(step, "Archivo demasiado grande")
                                digest.update(buffer, 0, read)
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    // Fewer than 100,000 bytes counts as incomplete. With a known length the sizes
                    // must match exactly: an expected 5,000,000 with 4,800,000 received fails
                    // here.
                    if (downloaded < 100_000 || (expected >= 0 && downloaded != expected)) {
                        throw UpdateFailure(step, "Descarga incompleta")
                    }
                    step = "INTEGRIDAD"
                    // Produces lowercase two-digit hex per byte, e.g. byte 0x0A becomes "0a", so
                    // it can be compared with the metadata string. MessageDigest.isEqual compares
                    // the ASCII bytes.
                    val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                        .toByteArray(Charsets.US_ASCII)
                    if (!MessageDigest.isEqual(actual, release.sha256.toByteArray(Charsets.US_ASCII))) {
                        throw UpdateFailure(step, "SHA256 no coincide")
                    }
                } finally {
                    connection.disconnect()
                }
                // The old APK is removed first because renameTo can fail when the target already
                // exists.
                if (apk.exists() && !apk.delete()) throw UpdateFailure("ARCHIVO", "No se pudo limpiar cache")
                if (!part.renameTo(apk)) throw UpdateFailure("ARCHIVO", "No se pudo preparar APK")
                step = "PAQUETE"
                // Runs on the download thread, so no installer is opened until the archive's
                // identity and version are confirmed.
                verifyPackage(activity, apk, release.code)
                main.post {
                    val current = activityRef.get()
                    if (current != null && !state.destroyed && !current.isFinishing && !current.isDestroyed) install(current, apk, state)
                }
            } catch (error: Exception) {
                // Exceptions that are not UpdateFailure keep the last step set. For example, a
                // read timeout is reported as DESCARGA, and an unexpected error while parsing the
                // package is reported as PAQUETE.
                if (error is UpdateFailure) step = error.stage
                Log.e(TAG, "Fallo $step: ${error.javaClass.simpleName}: ${error.message}")
                main.post {
                    val current = activityRef.get()
                    if (current != null && !state.destroyed && !current.isFinishing && !current.isDestroyed) {
                        Toast.makeText(current, "Actualización fallida ($step).", Toast.LENGTH_LONG).show()
                        state.continueAction?.invoke()
                    }
                }
            } finally {
                // After a successful rename the .part file no longer exists. This only removes
                // leftovers from failures.
                if (part.exists()) part.delete()
            }
        }
    }

    /**
     * Reads the manifest of the downloaded archive. It requires the running app's package name,
     * exactly the versionCode promised by the metadata, and a version above the installed one.
     */
    private fun verifyPackage(activity: ComponentActivity, apk: File, expectedCode: Long) {
        val info = activity.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
            ?: throw UpdateFailure("PAQUETE", "APK no reconocido")
        if (info.packageName != activity.packageName) throw UpdateFailure("PAQUETE", "Identificador incorrecto")
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else {
            @Suppress("DEPRECATION") info.versionCode.toLong()
        }
        if (code != expectedCode || code <= installedVersion(activity)) {
            throw UpdateFailure("PAQUETE", "Version incorrecta")
        }
    }

    /**
     * Called on the main thread, both from the download thread's post and from onResume after the
     * permission screen.
     */
    internal fun install(
        activity: ComponentActivity,
        apk: File,
        state: InstallState
    ) {
        // A missing file, for example after the cache was cleared while the user was in settings,
        // ends the flow.
        if (!apk.isFile) {
            state.continueAction?.invoke()
            return
        }
        try {
            // On API 26 and above, installing needs the unknown-sources permission. The APK is
            // kept as pending and the observer's onResume picks up from there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                state.pending = apk
                state.waitingForPermission = true
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
                return
            }
            state.pending = null
            state.waitingForPermission = false
            // getUriForFile throws when no FileProvider matches this authority and path. The catch
            // below turns that into a toast and a continue.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.updatefileprovider",
                apk
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, MIME_APK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Set before startActivity so that the next onResume counts as a return from the
            // installer. If startActivity throws, the catch clears it.
            state.installerOpen = true
            activity.startActivity(intent)
        } catch (error: Exception) {
            Log.e(TAG, "Fallo INSTALADOR: ${error.javaClass.simpleName}: ${error.message}")
            state.waitingForPermission = false
            state.installerOpen = false
            Toast.makeText(activity, "No se pudo abrir el instalador Android.", Toast.LENGTH_LONG).show()
            state.continueAction?.invoke()
        }
    }

    /**
     * Any other package name, such as a differently suffixed build, gets null, and check skips the
     * update.
     */
    private fun endpoint(activity: ComponentActivity): Endpoint? = when (activity.packageName) {
        QA_PACKAGE -> Endpoint(QA_METADATA_URL, QA_APK_URL)
        PROD_PACKAGE -> Endpoint(PROD_METADATA_URL, PROD_APK_URL)
        else -> null
    }

    /**
     * On API 28 and above, longVersionCode is read. Older versions fall back to the int
     * versionCode.
     */
    private fun installedVersion(activity: ComponentActivity): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else {
            @Suppress("DEPRECATION") info.versionCode.toLong()
        }
    }

    /**
     * Redirects are not followed, so a 3xx response fails the HTTP_OK checks of both callers.
     */
    private fun connection(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        return connection
    }

    /**
     * The size is checked before each write, so the buffer never exceeds max. For example, with
     * 14,000 bytes buffered, a 4,096-byte read gives 18,096, which is over 16,384 and throws.
     */
    private fun readLimited(url: String, max: Int): ByteArray {
        val connection = connection(url)
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw UpdateFailure("METADATA", "HTTP ${connection.responseCode}")
            }
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (output.size() + read > max) throw UpdateFailure("METADATA", "Metadata demasiado grande")
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }

    private data class Endpoint(val metadata: String, val apk: String)

    private data class Release(val code: Long, val name: String, val sha256: String)

    /**
     * stage becomes the step shown in the log line and the failure toast.
     */
    private class UpdateFailure(val stage: String, message: String) : Exception(message)

    /**
     * Shared by one check call's observer, the background threads and install. pending and
     * waitingForPermission link install to the permission branch of onResume, and installerOpen
     * links install to the installer branch.
     */
    internal class InstallState {
        var pending: File? = null
        var waitingForPermission = false
        var installerOpen = false
        var continueAction: (() -> Unit)? = null
        var continueWhenResumed = false
        var destroyed = false
    }
}

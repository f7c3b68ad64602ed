/*
 * Runs as a foreground service that waits for a bank statement spreadsheet to appear in the shared
 * Download folder and uploads it. onStartCommand checks the token and receiver URL from the start
 * intent and records the start time. It then arms three detection paths: a FileObserver, an
 * immediate directory scan and a scan repeated every three seconds. Every path ends in
 * enviarCartola, where the envioEnCurso flag lets only one upload through, and the upload runs as
 * a multipart POST on the single-thread executor. A valid continuation URL in the JSON reply is
 * posted as a tappable notification and the service stops; on failure the flag is cleared and
 * scanning resumes.
 */
package cl.prisaza.controltickets.cartolacapturetest

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.FileObserver
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Reacts only to start intents carrying ACTION_INICIAR and cannot be bound; START_NOT_STICKY means
 * the system does not recreate it after killing it.
 */
class CartolaCaptureService : Service() {
    /**
     * Fixed absolute path; both the observer and the scan look only at this directory, not its
     * subfolders.
     */
    private val download =
        File("/storage/emulated/0/Download")

    /**
     * Keeps network uploads off the caller's thread; with a single thread, queued uploads run one
     * after another rather than at the same time.
     */
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor()

    private var observador: FileObserver? = null

    /**
     * Set together with receptorActual in onStartCommand; enviarCartola sends nothing while either
     * is null.
     */
    private var tokenActual: String? = null
    private var receptorActual: String? = null
    /**
     * Start time in wall-clock milliseconds; a file whose lastModified is earlier is ignored, so a
     * statement already in Download before the start is never sent.
     */
    private var inicioAutorizacion: Long = 0L

    /**
     * Becomes true when one caller wins compareAndSet in enviarCartola and stays true until an
     * upload fails; observer events, the first scan and periodic scans can race, and only the
     * first caller gets through.
     */
    private val envioEnCurso =
        AtomicBoolean(false)

    /**
     * Replaced by each iniciarVerificacionPeriodica call and shut down when an upload begins, so
     * no scan runs during an upload.
     */
    private var verificadorPeriodico:
        ScheduledExecutorService? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts on it in onStartCommand.
        crearCanalNotificacion()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // Any other action, including a null intent, stops the service before it enters the
        // foreground.
        if (intent?.action != ACTION_INICIAR) {
            stopSelf()
            return START_NOT_STICKY
        }

        val token = intent.getStringExtra(EXTRA_TOKEN)
            ?.trim().orEmpty()
        val receptor = intent.getStringExtra(EXTRA_RECEPTOR)
            ?.trim().orEmpty()

        // The token must be exactly 64 lowercase hex characters; uppercase letters fail, while
        // surrounding whitespace has already been trimmed.
        if (!Regex("^[a-f0-9]{64}$").matches(token)) {
            stopSelf()
            return START_NOT_STICKY
        }

        if (!receptorControlTicketsValido(receptor)) {
            stopSelf()
            return START_NOT_STICKY
        }

        // A repeated start replaces the token, receiver and start time and clears the flag, so
        // capture counts files from the new time.
        tokenActual = token
        receptorActual = receptor
        inicioAutorizacion = System.currentTimeMillis()
        envioEnCurso.set(false)

        Log.d(
            TAG,
            "INICIO captura: " +
                    "download=${download.absolutePath}, " +
                    "inicioAutorizacion=$inicioAutorizacion"
        )

        // Enters the foreground under the id that actualizarNotificacion later reuses, so status
        // updates replace this text.
        startForeground(
            FOREGROUND_NOTIFICATION_ID,
            crearNotificacion(
                "Esperando descarga de cartola Excel"
            )
        )

        // The observer catches files written from now on, the immediate scan catches files
        // finished before the observer was running, and the periodic scan catches anything the
        // observer misses.
        iniciarObservadorDownload()
        buscarCartolaNueva()
        iniciarVerificacionPeriodica()

        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stops scanning and watching first; shutdownNow then tries to interrupt an upload still
        // in progress.
        detenerVerificacionPeriodica()

        observador?.stopWatching()
        observador = null

        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun receptorControlTicketsValido(
        valor: String
    ): Boolean {
        // Any parsing exception counts as an invalid receiver instead of propagating.
        return try {
            val uri = Uri.parse(valor)
            val host = uri.host?.lowercase(Locale.ROOT)
                .orEmpty()

            // Passes only for https on the fixed host, effective port 443, the exact path and no
            // query or fragment; the same URL with ':8443' or '?x=1' fails. The host comparison
            // ignores case, but the scheme comparison does not.
            uri.scheme == "https" &&
                    host == "portal.example" &&
                    puertoEfectivo(uri) == 443 &&
                    uri.path ==
                    "/tickets/recibir_cartola_mobile.php" &&
                    uri.query.isNullOrBlank() &&
                    uri.fragment.isNullOrBlank()
        } catch (_: Exception) {
            false
        }
    }

    private fun iniciarObservadorDownload() {
        // Stops the watcher from an earlier start so only one observer is active.
        observador?.stopWatching()

        Log.d(
            TAG,
            "Preparando FileObserver: " +
                    "path=${download.absolutePath}, " +
                    "exists=${download.exists()}, " +
                    "isDirectory=${download.isDirectory}"
        )

        // A missing Download directory ends the capture; without notification permission the
        // message is not shown.
        if (!download.exists() || !download.isDirectory) {
            actualizarNotificacion(
                "No fue posible acceder a Descargas"
            )
            stopSelf()
            return
        }

        // CLOSE_WRITE fires when a writer finishes the file and MOVED_TO when a file is renamed
        // into the folder, so the observer never reacts to a half-written file.
        observador = object : FileObserver(
            download.absolutePath,
            FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO
        ) {
            // Called on the FileObserver's own thread, not the main thread; path is relative to
            // the watched folder and may be null.
            override fun onEvent(
                event: Int,
                path: String?
            ) {
                Log.d(
                    TAG,
                    "FileObserver onEvent: " +
                            "event=$event, path=${path ?: "<null>"}"
                )

                val nombre = path ?: return

                val esCandidata =
                    esCartolaCandidata(nombre)

                Log.d(
                    TAG,
                    "Evaluacion nombre: " +
                            "nombre=$nombre, candidata=$esCandidata"
                )

                if (!esCandidata) return

                val archivo = File(download, nombre)
                val esArchivo = archivo.isFile
                // lastModified returns 0 for a missing file, so a file deleted after the event
                // fails the time check as well as isFile.
                val lastModified = archivo.lastModified()
                val temporalValido =
                    lastModified >= inicioAutorizacion

                Log.d(
                    TAG,
                    "Evaluacion archivo: " +
                            "path=${archivo.absolutePath}, " +
                            "isFile=$esArchivo, " +
                            "lastModified=$lastModified, " +
                            "inicioAutorizacion=$inicioAutorizacion, " +
                            "temporalValido=$temporalValido"
                )

                if (esArchivo && temporalValido) {
                    Log.d(
                        TAG,
                        "Cartola candidata aceptada por FileObserver: $nombre"
                    )
                    // Runs on the observer thread and may race with a scan; the atomic flag
                    // decides which call uploads.
                    enviarCartola(archivo)
                }
            }
        }

        observador?.startWatching()
        Log.d(TAG, "FileObserver startWatching ejecutado")
    }

    private fun buscarCartolaNueva() {
        Log.d(TAG, "Busqueda de cartola nueva")

        // listFiles returns null on an I/O error or without read access; that case, like an
        // exception, ends the scan without sending anything.
        val archivos = try {
            download.listFiles()
        } catch (_: Exception) {
            null
        } ?: return

        // Among the candidates changed since the start, the newest wins; with a start at 500 and
        // files at 1000 and 2000, only the 2000 one is sent.
        val candidata = archivos
            .asSequence()
            .filter { it.isFile }
            .filter { esCartolaCandidata(it.name) }
            .filter {
                it.lastModified() >= inicioAutorizacion
            }
            .maxByOrNull { it.lastModified() }

        Log.d(
            TAG,
            "Busqueda finalizada: " +
                    "candidato=${candidata?.name ?: "<ninguno>"}"
        )

        if (candidata != null) {
            enviarCartola(candidata)
        }
    }

    private fun iniciarVerificacionPeriodica() {
        // Shuts down any earlier scheduler, so a restart after a failure never leaves two running.
        detenerVerificacionPeriodica()

        // The first run comes one interval after scheduling; each later run starts three seconds
        // after the previous run ends, and runs are skipped while an upload is active.
        verificadorPeriodico =
            Executors.newSingleThreadScheduledExecutor().also { periodico ->
                periodico.scheduleWithFixedDelay(
                    {
                        if (!envioEnCurso.get()) {
                            buscarCartolaNueva()
                        }
                    },
                    INTERVALO_BUSQUEDA_SEGUNDOS,
                    INTERVALO_BUSQUEDA_SEGUNDOS,
                    TimeUnit.SECONDS
                )
            }

        Log.d(
            TAG,
            "Verificacion periodica iniciada: " +
                    "intervalo=${INTERVALO_BUSQUEDA_SEGUNDOS}s"
        )
    }

    private fun detenerVerificacionPeriodica() {
        // When enviarCartola calls this from inside a periodic run, only an interrupt flag is set,
        // so the current run still finishes its call.
        verificadorPeriodico?.shutdownNow()
        verificadorPeriodico = null
    }

    private fun esCartolaCandidata(
        nombre: String
    ): Boolean {
        // The name must start with account_statement and end in .xlsx or .xls, ignoring case;
        // Account_Statement_05.XLSX passes, account_statement.csv does not.
        return nombre.startsWith(
            prefix = "account_statement",
            ignoreCase = true
        ) &&
                (
                        nombre.endsWith(
                            suffix = ".xlsx",
                            ignoreCase = true
                        ) ||
                                nombre.endsWith(
                                    suffix = ".xls",
                                    ignoreCase = true
                                )
                        )
    }

    private fun enviarCartola(archivo: File) {
        Log.d(
            TAG,
            "enviarCartola invocado: ${archivo.absolutePath}"
        )

        // Returns before taking the flag, so calls made before a valid start leave no state
        // behind.
        val token = tokenActual ?: return
        val receptor = receptorActual ?: return

        // Only the caller that flips false to true continues; the others return until the failure
        // path resets the flag.
        if (!envioEnCurso.compareAndSet(false, true)) {
            return
        }

        // Scanning stays stopped during the upload and only the failure path restarts it.
        detenerVerificacionPeriodica()
        actualizarNotificacion(
            "Cartola detectada. Enviando a Control de Tickets"
        )

        // The caller, an observer or scheduler thread, returns at once while the upload runs here.
        executor.execute {
            try {
                val respuesta = subirMultipart(
                    receptor = receptor,
                    token = token,
                    archivo = archivo
                )

                // A reply that is not JSON throws and is handled as a failure; a missing key gives
                // an empty string, which fails validation.
                val continuacion = JSONObject(respuesta)
                    .optString("continuar_url", "")
                    .trim()

                if (!continuacionControlTicketsValida(
                        continuacion
                    )
                ) {
                    throw IllegalStateException(
                        "El servidor no entregó una continuación válida."
                    )
                }

                // After a valid reply, watching ends and the service stops, so no further file is
                // uploaded.
                observador?.stopWatching()
                observador = null

                publicarContinuacion(continuacion)
                stopSelf()
            } catch (error: Exception) {
                Log.e(
                    TAG,
                    "Error al enviar cartola",
                    error
                )

                // Clearing the flag lets the next scan retry; the file stays in Download, so the
                // same statement can be picked up again.
                envioEnCurso.set(false)
                // onDestroy shut the executor down: the service is gone, so nothing restarts.
                if (executor.isShutdown) return@execute
                // Shows the exception text, such as 'HTTP 500: ' followed by the server body from
                // subirMultipart.
                actualizarNotificacion(
                    error.message ?:
                        "Error al enviar cartola. La descarga permanece sin cambios"
                )

                iniciarVerificacionPeriodica()
            }
        }
    }

    private fun continuacionControlTicketsValida(
        valor: String
    ): Boolean {
        return try {
            // getQueryParameter throws on opaque URIs such as mailto: ones, and the catch turns
            // that into false.
            val uri = Uri.parse(valor)
            val host = uri.host?.lowercase(Locale.ROOT)
                .orEmpty()
            val token =
                uri.getQueryParameter("mobile_token")
                    .orEmpty()

            // The continuation must use https on the fixed host, effective port 443, the
            // preparar_proceso_completo.php path and a non-blank mobile_token, with no fragment;
            // other query parameters are allowed.
            uri.scheme == "https" &&
                    host == "portal.example" &&
                    puertoEfectivo(uri) == 443 &&
                    uri.path ==
                    "/tickets/preparar_proceso_completo.php" &&
                    token.isNotBlank() &&
                    uri.fragment.isNullOrBlank()
        } catch (_: Exception) {
            false
        }
    }

    private fun puertoEfectivo(uri: Uri): Int {
        if (uri.port != -1) return uri.port

        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
    }

    private fun publicarContinuacion(
        url: String
    ) {
        // Tapping opens MainActivity with the URL as data; SINGLE_TOP reuses an instance already
        // on top, which then receives it through onNewIntent.
        val intent = Intent(this, MainActivity::class.java)
            .apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(url)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }

        // The request code equals the notification id, and FLAG_UPDATE_CURRENT makes a later
        // continuation replace the data of an earlier pending intent with that code.
        val pendingIntent = PendingIntent.getActivity(
            this,
            CONTINUATION_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
        )

        // Posted under its own id, so it stays visible after stopSelf removes the foreground
        // notification.
        val notificacion =
            NotificationCompat.Builder(
                this,
                CHANNEL_ID
            )
                .setSmallIcon(
                    android.R.drawable.stat_sys_download_done
                )
                .setContentTitle("Control de Tickets")
                .setContentText(
                    "Cartola recibida. Toque para continuar"
                )
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .build()

        // On Android 13 and later without notification permission, this returns silently and no
        // continuation is shown.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        getSystemService(
            NotificationManager::class.java
        ).notify(
            CONTINUATION_NOTIFICATION_ID,
            notificacion
        )
    }

    private fun subirMultipart(
        receptor: String,
        token: String,
        archivo: File
    ): String {
        // Adding the current time gives each request a different boundary.
        val boundary =
            "----ControlTicketsMobile${System.currentTimeMillis()}"

        val conexion = URL(receptor)
            .openConnection() as HttpURLConnection

        conexion.apply {
            requestMethod = "POST"
            // Allows 15 s to connect and 30 s between reads; a timeout throws and is treated as a
            // failed upload.
            connectTimeout = 15_000
            readTimeout = 30_000
            doOutput = true
            useCaches = false
            setRequestProperty(
                "X-Control-Tickets-Mobile-Token",
                token
            )
            setRequestProperty(
                "Content-Type",
                "multipart/form-data; boundary=$boundary"
            )
        }

        try {
            // Writes one part named cartola with the file name and a MIME type chosen by extension
            // (.xls as legacy Excel, anything else as xlsx), then a blank line, the raw bytes and
            // the closing boundary.
            DataOutputStream(conexion.outputStream).use { out ->
                out.writeBytes("--$boundary\r\n")
                out.writeBytes(
                    "Content-Disposition: form-data; " +
                            "name=\"cartola\"; " +
                            "filename=\"${archivo.name}\"\r\n"
                )
                out.writeBytes(
                    "Content-Type: ${
                        if (
                            archivo.extension.equals(
                                "xls",
                                ignoreCase = true
                            )
                        ) {
                            "application/vnd.ms-excel"
                        } else {
                            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                        }
                    }\r\n"
                )
                out.writeBytes("\r\n")

                archivo.inputStream().use { input ->
                    val buffer = ByteArray(8 * 1024)

                    // Copies the file in 8 KiB chunks until read returns -1.
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        if (read > 0) {
                            out.write(buffer, 0, read)
                        }
                    }
                }

                out.writeBytes("\r\n")
                out.writeBytes("--$boundary--\r\n")
                out.flush()
            }

            // Reading responseCode finishes the request and waits for the status.
            val code = conexion.responseCode
            // A 2xx status reads the normal stream and any other status the error stream; a null
            // error stream gives an empty body.
            val body = (
                    if (code in 200..299) conexion.inputStream
                    else conexion.errorStream
                    )?.bufferedReader()
                ?.use { it.readText() } ?: ""

            if (code !in 200..299) {
                throw IllegalStateException(
                    "HTTP $code: $body"
                )
            }

            return body
        } finally {
            // Releases the connection on both success and failure.
            conexion.disconnect()
        }
    }

    private fun crearCanalNotificacion() {
        // Notification channels exist only from Android 8, so earlier versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        // Creating a channel whose id already exists keeps the user's settings for it.
        val canal = NotificationChannel(
            CHANNEL_ID,
            "Control de Tickets",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description =
                "Espera temporal de la cartola bancaria"
        }

        getSystemService(
            NotificationManager::class.java
        ).createNotificationChannel(canal)
    }

    private fun crearNotificacion(
        texto: String
    ): Notification {
        // Ongoing, so the user cannot swipe away the waiting or status notification while capture
        // runs.
        return NotificationCompat.Builder(
            this,
            CHANNEL_ID
        )
            .setSmallIcon(
                android.R.drawable.stat_sys_download
            )
            .setContentTitle("Control de Tickets")
            .setContentText(texto)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun actualizarNotificacion(
        texto: String
    ) {
        // Without permission the foreground notification keeps its previous text.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        getSystemService(
            NotificationManager::class.java
        ).notify(
            FOREGROUND_NOTIFICATION_ID,
            crearNotificacion(texto)
        )
    }

    companion object {
        private const val TAG = "CartolaCapture"

        /**
         * Start intents must carry this action together with the two extras below.
         */
        const val ACTION_INICIAR =
            "cl.prisaza.controltickets.cartolacapturetest.INICIAR_CAPTURA"

        const val EXTRA_TOKEN = "token"
        const val EXTRA_RECEPTOR = "receptor"

        private const val CHANNEL_ID =
            "control_tickets_cartola_alerta"

        /**
         * Separate ids keep the continuation notification apart from the foreground one, which
         * goes away when the service stops.
         */
        private const val FOREGROUND_NOTIFICATION_ID = 3101
        private const val CONTINUATION_NOTIFICATION_ID = 3102

        /**
         * Seconds between the end of one periodic scan and the start of the next.
         */
        private const val INTERVALO_BUSQUEDA_SEGUNDOS =
            3L
    }
}

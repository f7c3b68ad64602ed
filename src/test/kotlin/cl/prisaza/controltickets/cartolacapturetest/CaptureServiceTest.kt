/*
 * Tests the capture deep link's permission path below API 30 and CartolaCaptureService, which
 * waits for a downloaded statement, uploads it and posts a notification that reopens MainActivity.
 * SDK_INT is changed by reflection and restored in a finally block so later code sees API 35
 * again.
 */
package cl.prisaza.controltickets.cartolacapturetest

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.StubServer

class CaptureServiceTest : PruebaApp() {
    /**
     * A capture link with a valid token, the cartola receptor and the bank portal to open.
     */
    private val captura = "controltickets://capturar?token=$TOKEN&receptor=$RECEPTOR_CARTOLA&portal=https://banco.example/e"

    @Test
    fun bajoApi30ElEnlaceDeCapturaPidePermisoIniciaElServicioYAbreElBanco() {
        // Below API 30 the link must request READ_EXTERNAL_STORAGE before the service starts.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            val main = iniciar(ver(captura))
            var pedido: org.robolectric.shadows.ShadowActivity.PermissionsRequest? = null
            esperar { shadowOf(main.get()).lastRequestedPermission?.also { pedido = it } != null }
            assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), pedido!!.requestedPermissions.toList())
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
            // The test delivers the grant result to the activity itself, since granting alone does
            // not call onRequestPermissionsResult.
            main.get().onRequestPermissionsResult(pedido!!.requestCode, pedido!!.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            esperar { true }
            val servicio = shadowOf(app).nextStartedService
            assertEquals(CartolaCaptureService.ACTION_INICIAR, servicio.action)
            assertEquals(TOKEN to RECEPTOR_CARTOLA, servicio.getStringExtra(CartolaCaptureService.EXTRA_TOKEN) to servicio.getStringExtra(CartolaCaptureService.EXTRA_RECEPTOR))
            assertEquals("https://banco.example/e", siguienteIniciada()!!.dataString)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // At API 35 the same link shows a dialog and starts no service.
        iniciar(ver(captura))
        esperar { dialogo() != null }
        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * startCommand(0, 1) passes no flags and start id 1.
     */
    private fun servicio(token: String, receptor: String) = Robolectric.buildService(
        CartolaCaptureService::class.java,
        Intent(CartolaCaptureService.ACTION_INICIAR).putExtra(CartolaCaptureService.EXTRA_TOKEN, token)
            .putExtra(CartolaCaptureService.EXTRA_RECEPTOR, receptor),
    ).create().startCommand(0, 1)

    @Test
    fun servicioSubeLaCartolaDescargadaYLaNotificacionAbreLaContinuacion() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val download = File("/storage/emulated/0/Download")
        // Collects the missing ancestors from Download upward, deepest first, so the finally block
        // deletes each child before its parent.
        val creadas = generateSequence(download) { it.parentFile }.takeWhile { !it.exists() }.toList()
        download.mkdirs()
        val cartola = File(download, "account_statement_${System.nanoTime()}.xlsx")
        val servicio = servicio(TOKEN, RECEPTOR_CARTOLA)
        try {
            assertEquals("Esperando descarga de cartola Excel", shadowOf(servicio.get()).lastForegroundNotification.extras.getString("android.text"))
            val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
            Thread.sleep(20) // file times run a few ms behind currentTimeMillis; the service skips older files
            cartola.writeBytes(ByteArray(0))
            // Uploading an empty file ends in notification 3101 beginning with HTTP 400, and the
            // service keeps waiting for a usable file.
            esperar { avisos.getNotification(3101)?.extras?.getCharSequence("android.text")?.startsWith("HTTP 400") == true }
            cartola.writeText("movimientos")
            // Notification 3102 marks the accepted upload, after which the service has stopped
            // itself.
            esperar { avisos.getNotification(3102) != null }
            assertEquals("Cartola recibida. Toque para continuar", avisos.getNotification(3102).extras.getString("android.text"))
            val recibida = StubServer.cartolas.single()
            assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", recibida.tipo)
            assertEquals("movimientos", String(recibida.bytes))
            assertTrue(shadowOf(servicio.get()).isStoppedBySelf)
            val abrir = shadowOf(avisos.getNotification(3102).contentIntent).savedIntent
            val main = iniciar(abrir)
            // Opening that notification's intent makes MainActivity load the continuation page for
            // the same token.
            esperar { web(main.get()).lastLoadedUrl == "https://portal.example/tickets/preparar_proceso_completo.php?mobile_token=$TOKEN" }
        } finally {
            servicio.destroy()
            cartola.delete()
            creadas.forEach { it.delete() }
        }
    }

    @Test
    fun servicioConTokenOReceptorInvalidoSeDetieneDeInmediato() {
        // A malformed token, or a receptor other than the cartola one, stops the service at once
        // without any foreground notification.
        for ((token, receptor) in listOf("x" to RECEPTOR_CARTOLA, TOKEN to "https://portal.example/tickets/otro.php")) {
            val servicio = servicio(token, receptor).get()
            assertTrue(shadowOf(servicio).isStoppedBySelf)
            assertNull(shadowOf(servicio).lastForegroundNotification)
        }
    }
}

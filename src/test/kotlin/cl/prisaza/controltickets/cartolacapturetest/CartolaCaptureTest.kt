/*
 * Drives MainActivity through the statement capture step (options dialog, folder authorization,
 * automatic and manual pick, the external bank visit and shared PDFs), checking what StubServer
 * receives and what the WebView loads. CartolaPoliciesTest pins the pure rules behind these flows
 * with direct inputs.
 */
package cl.prisaza.controltickets.cartolacapturetest

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import cl.prisaza.controltickets.cartolacapturetest.CartolaFolderPolicy.Archivo
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.DocumentosStub
import stubs.StubServer

class CartolaCaptureTest : PruebaApp() {
    private val banco = "https://banco.example/empresas"
    private val mercadoPago = "https://www.mercadopago.cl/cartolas"

    private fun captura(token: String = TOKEN, receptor: String = RECEPTOR_CARTOLA, portal: String = banco) =
        ver("controltickets://capturar?token=$token&receptor=$receptor&portal=$portal")

    private fun continuacion(token: String = TOKEN) =
        "https://portal.example/tickets/preparar_proceso_completo.php?mobile_token=$token"

    /**
     * Writes a file under filesDir and can backdate it through modificado, so tests can make one
     * file older than another.
     */
    private fun archivo(ruta: String, contenido: String, modificado: Long = System.currentTimeMillis()) =
        File(app.filesDir, ruta).apply { parentFile!!.mkdirs(); writeText(contenido); setLastModified(modificado) }

    private fun opciones(): AlertDialog {
        // Waits for the options dialog by its title, since other dialogs appear in the same flows.
        esperar { dialogo()?.let { shadowOf(it).title == "Cargar cartola bancaria" } == true }
        return dialogo()!!
    }

    @Test
    fun capturaSinCarpetaMuestraOpcionesYEnlaceInvalidoNoIniciaNada() {
        // Uppercase letters in the token, a foreign receptor and a plain-http portal must each
        // leave no dialog, no loaded page and no started activity.
        for (malo in listOf(captura(token = "ABC"), captura(receptor = "https://portal.example/tickets/otro.php"), captura(portal = "http://banco.example"))) {
            val main = iniciar(malo)
            // The sleep gives any worker thread time to act, so the null checks below do not pass
            // merely by running early.
            Thread.sleep(300)
            esperar { true }
            assertNull(dialogo())
            assertNull(web(main.get()).lastLoadedUrl)
            assertNull(siguienteIniciada())
        }
        iniciar(captura())
        val d = opciones()
        assertEquals(listOf("Autorizar Descargas/Cartolas", "Elegir cartola manualmente"), shadowOf(d).items.map(CharSequence::toString))
        assertEquals("Volver al inicio", d.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertEquals("Descargar del banco", d.getButton(AlertDialog.BUTTON_NEUTRAL).text)
    }

    @Test
    fun carpetaCartolasSeAutorizaYPersisteYOtroNombreSeRechaza() {
        val main = iniciar(captura())
        val primera = File(app.filesDir, "Descargas/Cartolas").apply { mkdirs() }
        val segunda = File(app.filesDir, "Otra/Descargas/cartolas").apply { mkdirs() }
        val prefs = app.getSharedPreferences("cartolas_autorizadas", Context.MODE_PRIVATE)
        elegir(opciones(), 0)
        DocumentosStub.responderSelector(main.get(), DocumentosStub.arbol(primera))
        assertEquals(DocumentosStub.arbol(primera).toString(), prefs.getString("carpeta", null))
        elegir(opciones(), 0)
        DocumentosStub.responderSelector(main.get(), DocumentosStub.arbol(segunda))
        // Authorizing a second folder leaves only its persisted permission, so the earlier grant
        // is released.
        assertEquals(listOf(DocumentosStub.arbol(segunda)), app.contentResolver.persistedUriPermissions.map { it.uri })
        elegir(opciones(), 0)
        // The bare Descargas folder is refused with Carpeta no autorizada, and the stored folder
        // stays the second one.
        DocumentosStub.responderSelector(main.get(), DocumentosStub.arbol(File(app.filesDir, "Descargas")))
        assertTrue(paginaLocal(main.get()).contains("Carpeta no autorizada"))
        assertEquals(DocumentosStub.arbol(segunda).toString(), prefs.getString("carpeta", null))
        opciones()
    }

    @Test
    fun busquedaAutomaticaEnviaLaCartolaMasRecienteYCargaLaContinuacion() {
        val carpeta = File(app.filesDir, "Descargas/Cartolas")
        // The older statement is a minute behind and notas.txt has no accepted extension, so
        // cartola_diciembre.xlsx is the file that must be sent.
        archivo("Descargas/Cartolas/account_statement_1.xlsx", "vieja", System.currentTimeMillis() - 60_000)
        archivo("Descargas/Cartolas/cartola_diciembre.xlsx", "nueva")
        archivo("Descargas/Cartolas/notas.txt", "otra")
        // Storing the folder beforehand skips the options dialog and starts the automatic search
        // at launch.
        app.getSharedPreferences("cartolas_autorizadas", Context.MODE_PRIVATE).edit()
            .putString("carpeta", DocumentosStub.arbol(carpeta).toString()).commit()
        val main = iniciar(captura())
        esperar { web(main.get()).lastLoadedUrl == continuacion() }
        val recibida = StubServer.cartolas.single()
        assertEquals("cartola_diciembre.xlsx", recibida.nombre)
        assertEquals("nueva", String(recibida.bytes))
    }

    @Test
    fun eleccionManualSubeMuestraAceptadaYCancelarOArchivoInvalidoNoSube() {
        val xlsx = archivo("Download/account_statement.xlsx", "hoja de calculo")
        val main = iniciar(captura())
        elegir(opciones(), 1)
        // Cancelling the picker shows a prompt whose positive button opens it again.
        DocumentosStub.responderSelector(main.get(), null)
        assertEquals("Seleccione la cartola descargada", shadowOf(dialogo()!!).title)
        pulsar(dialogo()!!, AlertDialog.BUTTON_POSITIVE)
        val selector = DocumentosStub.responderSelector(main.get(), DocumentosStub.uri(xlsx))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, selector.action)
        // The upload reports Cartola aceptada, and the continuation loads once that dialog is
        // accepted.
        esperar { dialogo()?.let { shadowOf(it).title == "Cartola aceptada" } == true }
        val recibida = StubServer.cartolas.single()
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", recibida.tipo)
        assertEquals("hoja de calculo", String(recibida.bytes))
        pulsar(dialogo()!!, AlertDialog.BUTTON_POSITIVE)
        assertEquals(continuacion(), web(main.get()).lastLoadedUrl)

        val otro = TOKEN.replace('0', 'a')
        main.newIntent(captura(token = otro))
        elegir(opciones(), 1)
        DocumentosStub.responderSelector(main.get(), DocumentosStub.uri(archivo("Download/cartola.txt", "texto")))
        // A .txt file is refused on screen and nothing more reaches StubServer, which still holds
        // one upload.
        assertTrue(paginaLocal(main.get()).contains("Archivo no valido"))
        assertEquals(1, StubServer.cartolas.size)
    }

    @Test
    fun bancoSeAbreFueraYAlVolverReaparecenLasOpciones() {
        val main = iniciar(captura())
        val d = opciones()
        pulsar(d, AlertDialog.BUTTON_NEUTRAL)
        val banco = siguienteIniciada()!!
        // The neutral button opens the portal URL in another app with ACTION_VIEW and dismisses
        // the dialog.
        assertEquals(Intent.ACTION_VIEW to this.banco, banco.action to banco.dataString)
        assertNull(dialogo())
        main.pause().stop().restart().resume()
        // Coming back through restart and resume builds a new options dialog instead of reusing
        // the old one.
        assertTrue(opciones() !== d)
    }

    @Test
    fun xiaomiVuelveDelBancoPorNotificacionQueRestauraElPaso() {
        val fabricante = Build.MANUFACTURER
        // Build.MANUFACTURER is overridden by reflection and restored in finally, so other tests
        // keep the real value.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        try { volverPorNotificacion() } finally { ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", fabricante) }
    }

    private fun volverPorNotificacion() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val main = iniciar(captura())
        pulsar(opciones(), AlertDialog.BUTTON_NEUTRAL)
        assertEquals("Descargar cartola", shadowOf(dialogo()!!).title)
        pulsar(dialogo()!!, AlertDialog.BUTTON_POSITIVE)
        assertEquals(banco, siguienteIniciada()!!.dataString)
        // Notification 7421 carries the VOLVER_CARTOLA intent that returns the user to the capture
        // step.
        val aviso = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(7421)
        val retorno = shadowOf(aviso.contentIntent).savedIntent
        assertEquals("cl.prisaza.controltickets.VOLVER_CARTOLA", retorno.action)
        main.pause().stop()
        // The return intent arrives while the activity is stopped, and the options show again
        // after resume.
        main.newIntent(retorno)
        main.restart().resume()
        opciones()
    }

    @Test
    fun pdfCompartidoConPasoVigenteSeSubeYSinPasoOSinPdfSeExplica() {
        val sinPaso = iniciar(compartir(archivo("Download/cartola.pdf", "%PDF-1.4 cartola")))
        // A shared PDF with no capture step in progress gets an explanation page instead of an
        // upload.
        assertTrue(paginaLocal(sinPaso.get()).contains("Paso bancario requerido"))

        val main = iniciar(captura(portal = mercadoPago))
        assertTrue(shadowOf(opciones()).message.contains("Compartir"))
        main.newIntent(compartir(archivo("Download/mp.pdf", "hola")))
        // Content without a PDF header is rejected even though the share declares application/pdf.
        esperar { paginaLocal(main.get()).contains("El archivo recibido no es un PDF.") }
        val otro = TOKEN.replace('1', 'b')
        // A new capture link with another token replaces the step, and the valid PDF is then
        // uploaded under that token's continuation.
        main.newIntent(captura(token = otro, portal = mercadoPago))
        main.newIntent(compartir(archivo("Download/mp.pdf", "%PDF-1.7 mercado pago")))
        esperar { web(main.get()).lastLoadedUrl == continuacion(otro) }
        val recibida = StubServer.cartolas.single()
        // Shared PDFs are uploaded under the fixed name cartola_mercado_pago.pdf, whatever the
        // source file was called.
        assertEquals("application/pdf" to "cartola_mercado_pago.pdf", recibida.tipo to recibida.nombre)
        assertEquals("%PDF-1.7 mercado pago", String(recibida.bytes))
    }

    private fun compartir(pdf: File) = Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, DocumentosStub.uri(pdf))

    @Test
    fun enlacesDelPortalSeCarganYLosPdfSeAbrenFuera() {
        val main = iniciar(ver("https://portal.example/tickets/x.php"))
        esperar { web(main.get()).lastLoadedUrl == "https://portal.example/tickets/x.php" }
        // Even with an uppercase extension a PDF link is claimed by the override and opened
        // outside, while the WebView stays on its page.
        @Suppress("DEPRECATION")
        assertTrue(web(main.get()).webViewClient.shouldOverrideUrlLoading(null, "https://portal.example/tickets/informe.PDF"))
        assertEquals("https://portal.example/tickets/informe.PDF", siguienteIniciada()!!.dataString)
        assertEquals("https://portal.example/tickets/x.php", web(main.get()).lastLoadedUrl)
    }
}

class CartolaPoliciesTest {
    @Test
    fun portalMercadoPagoSoloHttpsAHostsConocidosSinUsuarioYPuertoPorDefecto() {
        // The portal check accepts only https, any letter case, the bare or www host and the
        // default port 443; lookalike hosts, user info, other ports and unparsable text are
        // refused.
        assertTrue(CartolaCompartidaPolicy.portalMercadoPago("https://mercadopago.cl/x"))
        assertTrue(CartolaCompartidaPolicy.portalMercadoPago("HTTPS://WWW.MercadoPago.cl:443/x"))
        for (malo in listOf("http://www.mercadopago.cl", "https://mercadopago.cl.evil.example", "https://u@mercadopago.cl", "https://mercadopago.cl:8443", "no es url ::"))
            assertFalse(malo, CartolaCompartidaPolicy.portalMercadoPago(malo))
    }

    @Test
    fun uriUnicaYPasoVigente() {
        // uriUnica accepts a URI matching its only stream, and rejects duplicated streams, a
        // mismatch and file URIs.
        val pdf = "content://docs/document/1"
        assertEquals(pdf, CartolaCompartidaPolicy.uriUnica(pdf, listOf(pdf)))
        assertThrows(IllegalArgumentException::class.java) { CartolaCompartidaPolicy.uriUnica(null, listOf(pdf, pdf)) }
        assertThrows(IllegalArgumentException::class.java) { CartolaCompartidaPolicy.uriUnica(pdf, listOf("content://docs/document/2")) }
        assertThrows(IllegalArgumentException::class.java) { CartolaCompartidaPolicy.uriUnica("file:///sdcard/a.pdf", emptyList()) }
        val mp = "https://www.mercadopago.cl"
        // pasoVigente needs the second number strictly above the third and an empty fourth
        // argument: 1001 over 1000 passes, 1000 against 1000 fails.
        assertTrue(CartolaCompartidaPolicy.pasoVigente(mp, 1001, 1000, ""))
        assertFalse(CartolaCompartidaPolicy.pasoVigente(mp, 1000, 1000, ""))
        assertFalse(CartolaCompartidaPolicy.pasoVigente(mp, 1001, 1000, "https://portal.example/tickets/x"))
    }

    @Test
    fun leerPdfAdmiteHastaDiezMegabytesExactos() {
        // The "%PDF-" header plus MAX_BYTES - 5 zero bytes is exactly MAX_BYTES long and is
        // accepted; one byte more, or the four-byte "%PDF" without the dash, is refused.
        val limite = "%PDF-".toByteArray() + ByteArray(CartolaCompartidaPolicy.MAX_BYTES - 5)
        assertArrayEquals(limite, CartolaCompartidaPolicy.leerPdf(ByteArrayInputStream(limite)))
        assertThrows(IllegalArgumentException::class.java) { CartolaCompartidaPolicy.leerPdf(ByteArrayInputStream(limite + 0)) }
        assertThrows(IllegalArgumentException::class.java) { CartolaCompartidaPolicy.leerPdf(ByteArrayInputStream("%PDF".toByteArray())) }
    }

    @Test
    fun carpetaEligeLaMasRecienteConPrefijoYExtensionYNadaSiEmpata() {
        val base = listOf(Archivo("1", "Settlement_1.XLS", 10, 5), Archivo("2", "estado_de_cuenta.pdf", 20, 5))
        // factura.pdf lacks an accepted name prefix and cartola.xlsx has 0 as its fourth value, so
        // id 2, with third value 20, beats id 1 at 10.
        assertEquals("2", CartolaFolderPolicy.masReciente(base + Archivo("3", "factura.pdf", 30, 5) + Archivo("4", "cartola.xlsx", 40, 0))?.id)
        // Two candidates sharing the top third value of 20 give null rather than an arbitrary
        // pick.
        assertNull(CartolaFolderPolicy.masReciente(base + Archivo("5", "cartola.xlsx", 20, 5)))
        assertNull(CartolaFolderPolicy.masReciente(listOf(Archivo("6", "account_statement.xls", 0, 5))))
    }
}

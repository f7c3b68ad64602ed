/*
 * Covers the ticket batch path end to end: the tickets deep link, TaxiAmbActivity fetching,
 * storing and sending a batch, recovery and its guard against a second batch, MainActivity's
 * confirmation and recovery event, the identity proof rules and LotePrivateFiles listing. Batches
 * are written straight into the folder the activity uses, so each test controls exactly what is
 * pending.
 */
package cl.prisaza.controltickets.cartolacapturetest

import android.content.Intent
import android.webkit.CookieManager
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.AndroidKeyStoreStub
import stubs.StubServer

class TaxiAmbTest : PruebaApp() {
    private val carpeta get() = File(app.noBackupFilesDir, "taxiamb_lotes_pendientes")
    private val centro = "https://portal.example/tickets/centro_operaciones.php"

    /**
     * recuperacion is appended only when given, so the default link carries no recovery flag.
     */
    private fun tickets(token: String = TOKEN, receptor: String = RECEPTOR_TICKETS, recuperacion: String? = null) =
        ver("controltickets://tickets?token=$token&receptor=$receptor" + (recuperacion?.let { "&recuperacion=$it" } ?: ""))

    private fun sesion() = CookieManager.getInstance().setCookie("https://portalflota.example/", StubServer.COOKIE_SESION)

    /**
     * Hashes the same way as the activity, lowercase hex over UTF-8 bytes, so digests and file
     * names match.
     */
    private fun sha(texto: String) = MessageDigest.getInstance("SHA-256").digest(texto.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Writes a plain file, which AtomicFile in the activity reads as its committed content;
     * version lets a test store an older record.
     */
    private fun guardarLote(payload: String, version: Int = 2): String {
        val digest = sha(payload)
        val registro = JSONObject().put("version", version).put("payload", payload).put("payload_sha256", digest)
            .put("extraido_en_ms", 1234L).put("confirmado", false).put("token", TOKEN).put("receptor", RECEPTOR_TICKETS)
        File(carpeta.apply { mkdirs() }, "$digest.json").writeText(registro.toString())
        return digest
    }

    /**
     * Builds TaxiAmbActivity directly with the extras MainActivity would send, skipping the deep
     * link checks.
     */
    private fun taxiAmb(token: String, recuperacion: Boolean) = Robolectric.buildActivity(
        TaxiAmbActivity::class.java,
        Intent(app, TaxiAmbActivity::class.java).putExtra("tickets_token", token)
            .putExtra("tickets_receptor", RECEPTOR_TICKETS).putExtra("tickets_recuperacion_autorizada", recuperacion),
    ).setup().get()

    @Test
    fun enlaceDeTicketsIniciaTaxiAmbConSusDatosYLosInvalidosSeIgnoran() {
        // recuperacion=1 must arrive as a true boolean extra.
        iniciar(tickets(recuperacion = "1"))
        val pedido = esperarIniciada()
        assertEquals(TaxiAmbActivity::class.java.name, pedido.component?.className)
        assertEquals(TOKEN, pedido.getStringExtra("tickets_token"))
        assertEquals(RECEPTOR_TICKETS, pedido.getStringExtra("tickets_receptor"))
        assertTrue(pedido.getBooleanExtra("tickets_recuperacion_autorizada", false))
        // An uppercase token, the cartola receptor or recuperacion=si each start nothing.
        for (malo in listOf(tickets(token = TOKEN.uppercase()), tickets(receptor = RECEPTOR_CARTOLA), tickets(recuperacion = "si"))) {
            val main = iniciar(malo)
            Thread.sleep(300)
            esperar { true }
            assertNull(siguienteIniciada())
            assertNull(web(main.get()).lastLoadedUrl)
        }
    }

    @Test
    fun sinTokenMuestraElIngresoAPortalFlota() {
        // Without extras the activity only loads the sign-in page and starts no worker.
        val taxi = Robolectric.buildActivity(TaxiAmbActivity::class.java).setup().get()
        assertEquals("https://portalflota.example/", web(taxi).lastLoadedUrl)
    }

    @Test
    fun loteNuevoSeGuardaSeDemuestraSeEnviaYMainCargaLaContinuacion() {
        sesion()
        val main = iniciar(tickets())
        // The intent MainActivity started is replayed into a real TaxiAmbActivity, which needs the
        // session cookie set above.
        val taxi = Robolectric.buildActivity(TaxiAmbActivity::class.java, esperarIniciada()).setup().get()
        esperar { taxi.isFinishing }
        val lote = StubServer.lotes.single()
        assertEquals(StubServer.RUT_CONDUCTOR, lote.rut)
        assertEquals(StubServer.ticketsConductor.toString(), JSONObject(lote.payload).getJSONArray("tickets").toString())
        // The stored record is named by the digest the server received, and is still version 2 and
        // unconfirmed after the send.
        val registro = JSONObject(File(carpeta, "${lote.sha256}.json").readText())
        assertEquals(2, registro.getInt("version"))
        assertEquals(lote.payload, registro.getString("payload"))
        assertFalse(registro.getBoolean("confirmado"))
        val vuelta = siguienteIniciada()!!
        // Delivering the returned intent to MainActivity loads inicio_proceso with that digest as
        // lote.
        main.newIntent(vuelta)
        assertEquals("https://portal.example/tickets/inicio_proceso.php?lote=${lote.sha256}", web(main.get()).lastLoadedUrl)
    }

    @Test
    fun rechazoConservaElLoteQueLaRecuperacionReenviaYQueImpideUnoNuevo() {
        sesion()
        val digest = guardarLote("""{"tickets":[1]}""")
        val usado = TOKEN.replace('a', 'c')
        // The first run with this token succeeds; StubServer then rejects the same token, replying
        // "token ya usado".
        taxiAmb(usado, recuperacion = true).also { esperar { it.isFinishing } }
        val rechazada = taxiAmb(usado, recuperacion = true)
        esperar { paginaLocal(rechazada).contains("No fue posible enviar los tickets") }
        assertTrue(paginaLocal(rechazada).contains("token ya usado"))
        // The rejected send leaves the batch file in place for a later recovery.
        assertTrue(File(carpeta, "$digest.json").isFile)
        // With that batch still stored a normal run refuses to fetch, and StubServer has seen only
        // the first send.
        val nueva = taxiAmb(TOKEN, recuperacion = false)
        esperar { paginaLocal(nueva).contains("Hay un lote pendiente") }
        assertEquals(listOf(digest), StubServer.lotes.map { it.sha256 })
    }

    @Test
    fun inicioProcesoConfirmaYBorraSoloElLoteDelDigestDeLaPagina() {
        val digest = guardarLote("""{"tickets":[2]}""")
        val url = "https://portal.example/tickets/inicio_proceso.php?lote=$digest"
        val main = iniciar(ver(url))
        esperar { web(main.get()).lastLoadedUrl == url }
        // onPageFinished runs the page script; its callback gets a JSON-quoted digest, which is
        // how evaluateJavascript returns strings.
        web(main.get()).webViewClient.onPageFinished(vista(main.get()), url)
        val respuesta = web(main.get()).lastEvaluatedJavascriptCallback
        // A digest naming another batch leaves the file; only the matching one deletes it.
        respuesta.onReceiveValue("\"${sha("otro")}\"")
        assertTrue(File(carpeta, "$digest.json").isFile)
        respuesta.onReceiveValue("\"$digest\"")
        assertFalse(File(carpeta, "$digest.json").exists())
    }

    private fun eventoEn(url: String): String? {
        val main = iniciar(ver(url))
        esperar { web(main.get()).lastLoadedUrl == url }
        web(main.get()).webViewClient.onPageFinished(vista(main.get()), url)
        // Returns the last script run after the page finished, or null when none was run.
        return web(main.get()).lastEvaluatedJavascript
    }

    @Test
    fun centroDeOperacionesAnunciaUnUnicoLotePendiente() {
        val v2 = guardarLote("""{"tickets":[3]}""")
        val evento = eventoEn(centro)!!
        assertTrue(evento.startsWith("window.dispatchEvent(new CustomEvent('controltickets:recuperacion-lote'"))
        assertTrue(evento.contains("\"payloadSha256\":\"$v2\"") && evento.contains("\"version\":2"))
        // The centre page with a query string gets no event.
        assertNull(eventoEn("$centro?vista=1"))
        // A second stored batch, here version 1, suppresses the event, in line with the
        // single-batch rule.
        guardarLote("""{"tickets":[4]}""", version = 1)
        assertNull(eventoEn(centro))
        File(carpeta, "$v2.json").delete()
        // With only the version 1 record left, the event carries its stored token as
        // tokenAnterior.
        assertTrue(eventoEn(centro)!!.contains("\"tokenAnterior\":\"$TOKEN\""))
    }

    @Test
    fun pruebaDeIdentidadExigeUnRutDelPerfilYUnaCadenaDeTresAOchoYBorraLaClave() {
        val agente = "agente"
        assertThrows(IllegalStateException::class.java) { MobileIdentityProof.leerRutAutenticado("otra=1", agente) }
        assertEquals(StubServer.RUT_CONDUCTOR, MobileIdentityProof.leerRutAutenticado(StubServer.COOKIE_SESION, agente))
        StubServer.perfil = """<input id='rut' value='7.654.321-k'>"""
        // A profile RUT with dots and a lowercase k comes back as 7654321-K.
        assertEquals("7654321-K", MobileIdentityProof.leerRutAutenticado(StubServer.COOKIE_SESION, agente))
        // Two rut inputs, ten digits, or an id written RUT each make the read fail.
        for (malo in listOf("""<input id="rut" value="1"><input id="rut" value="2">""", """<input id="rut" value="1234567890">"""," <input id=\"RUT\" value=\"1-9\">")) {
            StubServer.perfil = malo
            assertThrows(malo, IllegalStateException::class.java) { MobileIdentityProof.leerRutAutenticado(StubServer.COOKIE_SESION, agente) }
        }
        StubServer.perfil = null
        fun etapa(rut: String) = assertThrows(IllegalStateException::class.java) {
            MobileIdentityProof.generar(rut, StubServer.COOKIE_SESION, TOKEN, sha("a"), sha("a"), agente)
        }.message
        // A RUT other than the profile's fails at the CT_LOCAL_PERFIL stage.
        assertEquals("CT_LOCAL_PERFIL", etapa("11111111-1"))
        // Chain lengths 2 and 9 fall outside three to eight and fail at CT_LOCAL_CADENA, while 8
        // passes.
        for (longitud in listOf(2, 9)) {
            AndroidKeyStoreStub.longitudCadena = longitud
            assertEquals("CT_LOCAL_CADENA", etapa(StubServer.RUT_CONDUCTOR))
        }
        AndroidKeyStoreStub.longitudCadena = 8
        val prueba = JSONObject(MobileIdentityProof.generar(StubServer.RUT_CONDUCTOR, StubServer.COOKIE_SESION, TOKEN, sha("a"), sha("a"), agente))
        assertEquals(8, prueba.getJSONArray("cadena").length())
        AndroidKeyStoreStub.longitudCadena = 3
        // After generar the AndroidKeyStore holds no entries, so the key used for the proof is not
        // kept.
        assertEquals(0, KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.size())
    }

    @Test
    fun archivosPrivadosDesconocidosDetienenYLasCopiasNoSeListan() {
        val digest = guardarLote("""{"tickets":[5]}""")
        File(carpeta, "$digest.json.bak").writeText("{}")
        File(carpeta, "revision_detalle_pago").mkdir()
        // A .bak copy and the revision_detalle_pago directory are skipped, leaving only the
        // record.
        assertEquals(listOf("$digest.json"), LotePrivateFiles.listar(carpeta).map { it.name })
        File(carpeta, "notas.txt").writeText("?")
        // Any other unknown file makes listar throw instead of being ignored.
        assertThrows(IllegalStateException::class.java) { LotePrivateFiles.listar(carpeta) }
    }
}

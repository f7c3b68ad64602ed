/*
 * Checks MainActivity's launcher flow and the colour schemes that CartolaCaptureTestTheme picks.
 */
package cl.prisaza.controltickets.cartolacapturetest

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import cl.prisaza.controltickets.cartolacapturetest.ui.theme.CartolaCaptureTestTheme
import cl.prisaza.controltickets.cartolacapturetest.ui.theme.Purple40
import cl.prisaza.controltickets.cartolacapturetest.ui.theme.Purple80
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AppTest : PruebaApp() {
    @Test
    fun lanzadorCompruebaActualizacionesCargaLoginEIniciaTaxiAmbUnaVez() {
        val main = iniciar()
        assertEquals("Control Tickets", main.get().getString(R.string.app_name))
        // Right after setup the WebView shows the local update-check page, and the login URL loads
        // once the worker finishes.
        assertTrue(paginaLocal(main.get()).contains("Comprobando actualizaciones"))
        esperar { web(main.get()).lastLoadedUrl != null }
        assertEquals(LOGIN, web(main.get()).lastLoadedUrl)
        assertEquals(TaxiAmbActivity::class.java.name, siguienteIniciada()?.component?.className)
        // Pausing and resuming must not start TaxiAmbActivity a second time.
        main.pause().resume()
        esperar { true }
        assertNull(siguienteIniciada())
    }

    @Test
    fun temaUsaEsquemaFijoClaroOscuroYDinamicoEnSdk35() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val primarios = mutableListOf<Color>()
        activity.setContent {
            // Each theme call appends its primary colour in order: light fixed, dark fixed, then
            // light dynamic.
            CartolaCaptureTestTheme(darkTheme = false, dynamicColor = false) { primarios += MaterialTheme.colorScheme.primary }
            CartolaCaptureTestTheme(darkTheme = true, dynamicColor = false) { primarios += MaterialTheme.colorScheme.primary }
            CartolaCaptureTestTheme(darkTheme = false, dynamicColor = true) { primarios += MaterialTheme.colorScheme.primary }
        }
        esperar { primarios.size >= 3 }
        assertEquals(Purple40, primarios[0])
        assertEquals(Purple80, primarios[1])
        // The dynamic scheme takes its primary from the platform colour system_primary_light
        // rather than Purple40.
        assertEquals(Color(activity.getColor(android.R.color.system_primary_light)), primarios[2])
    }
}

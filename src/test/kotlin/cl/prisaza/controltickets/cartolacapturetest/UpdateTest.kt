/*
 * Drives MainActivity's update check against StubServer. Each test sets what the server announces
 * or serves, starts the activity and answers the "Actualización disponible" dialog. Accepting
 * leads to the package installer, or to the unknown-sources settings screen when installs are not
 * allowed. In that case a pause/resume after granting retries the install. Declining, an announced
 * 42, or an APK that fails its sha256 check must all let startup go on to the login page and
 * TaxiAmbActivity.
 */
package cl.prisaza.controltickets.cartolacapturetest

import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

class UpdateTest : PruebaApp() {
    /**
     * Sets what canRequestPackageInstalls() reports through Robolectric's package manager shadow,
     * which picks between the installer and the settings path.
     */
    private fun permitirInstalar(permitido: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(permitido)

    private fun actualizar(): ActivityController<MainActivity> {
        // Announces exactly the built APK's versionCode. StubServer builds versionName as "1.8."
        // plus that code, so for 43 the dialog must contain "(1.8.43)".
        StubServer.versionAnunciada = System.getProperty("stub.apk.versionCode").toLong()
        val main = iniciar()
        esperar { dialogo() != null }
        assertEquals("Actualización disponible", shadowOf(dialogo()!!).title)
        assertTrue(shadowOf(dialogo()!!).message.contains("(1.8.${StubServer.versionAnunciada})"))
        pulsar(dialogo()!!, AlertDialog.BUTTON_POSITIVE)
        return main
    }

    private fun arranqueSigue(main: ActivityController<MainActivity>) {
        esperar { web(main.get()).lastLoadedUrl == LOGIN }
        assertEquals(TaxiAmbActivity::class.java.name, siguienteIniciada()?.component?.className)
    }

    private fun instalador(): Intent {
        val instalador = esperarIniciada()
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", instalador.action to instalador.type)
        assertEquals("cl.prisaza.controltickets.updatefileprovider", instalador.data!!.authority)
        assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The installer's content URI must read back exactly as many bytes as StubServer served.
        assertEquals(StubServer.apk.size, app.contentResolver.openInputStream(instalador.data!!)!!.use { it.readBytes() }.size)
        return instalador
    }

    @Test
    fun versionNuevaSeDescargaVerificaEInstalaConPermisoOTrasConcederlo() {
        permitirInstalar(true)
        val main = actualizar()
        instalador()
        // Control comes back from the installer; startup must then continue.
        main.pause().resume()
        arranqueSigue(main)

        permitirInstalar(false)
        val otra = actualizar()
        val ajustes = esperarIniciada()
        // The settings screen is opened for this app's own package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:cl.prisaza.controltickets", ajustes.action to ajustes.dataString)
        permitirInstalar(true)
        // Resuming after the grant makes the app go on to the installer.
        otra.pause().resume()
        instalador()
        otra.pause().resume()
        arranqueSigue(otra)
    }

    @Test
    fun masTardeOLaMismaVersionSiguenConElArranque() {
        StubServer.versionAnunciada = 43
        val main = iniciar()
        esperar { dialogo() != null }
        pulsar(dialogo()!!, AlertDialog.BUTTON_NEGATIVE)
        arranqueSigue(main)
        StubServer.versionAnunciada = 42
        val igual = iniciar()
        arranqueSigue(igual)
        // With 42 announced, no dialog appears at all.
        assertNull(dialogo())
    }

    @Test
    fun apkQueNoCoincideConSuSha256FallaSinDejarPartesYElArranqueSigue() {
        permitirInstalar(true)
        // StubServer then bumps the last byte of the served APK, so its sha256 no longer matches
        // the announced one.
        StubServer.apkAlterado = true
        val main = actualizar()
        esperar { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Actualización fallida (INTEGRIDAD).", ShadowToast.getTextOfLatestToast())
        arranqueSigue(main)
        // The "actualizaciones" cache folder must be empty or absent. A missing folder gives null
        // from list(), turned into an empty list.
        assertEquals(emptyList<String>(), File(app.cacheDir, "actualizaciones").list().orEmpty().toList())
    }
}

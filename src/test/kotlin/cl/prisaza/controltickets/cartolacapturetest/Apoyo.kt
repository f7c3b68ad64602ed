/*
 * Base class for the app tests: before each test it starts and clears StubServer, sets
 * StubServer.versionAnunciada to 42 and installs AndroidKeyStoreStub and DocumentosStub. Its
 * helpers launch MainActivity, run the main looper while worker threads work, and read back the
 * WebView, dialogs and started intents.
 */
package cl.prisaza.controltickets.cartolacapturetest

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import stubs.AndroidKeyStoreStub
import stubs.DocumentosStub
import stubs.StubServer

const val LOGIN = "https://portal.example/tickets/login.php?canal=mobile"
const val TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
const val RECEPTOR_CARTOLA = "https://portal.example/tickets/recibir_cartola_mobile.php"
const val RECEPTOR_TICKETS = "https://portal.example/tickets/recibir_tickets_android.php"

@RunWith(RobolectricTestRunner::class)
abstract class PruebaApp {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun levantarStandIns() {
        StubServer.iniciar()
        StubServer.limpiar()
        StubServer.versionAnunciada = 42
        AndroidKeyStoreStub.instalar()
        DocumentosStub.instalar()
    }

    /**
     * setup runs create, start and resume, and the intent is always retargeted at MainActivity
     * whatever component it named.
     */
    fun iniciar(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()

    fun ver(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    /** Runs the main looper while worker threads work, until the condition holds. */
    fun esperar(condicion: () -> Boolean) {
        // The 15-second deadline is checked after each idle, so a condition met on the last pass
        // still succeeds; otherwise check throws "tiempo agotado".
        val fin = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicion()) return
            check(System.currentTimeMillis() < fin) { "tiempo agotado" }
            // Sleeping 20 ms lets worker threads post their results before the next idle.
            Thread.sleep(20)
        }
    }

    /**
     * Assumes the content view's first child is the WebView; anything else throws
     * ClassCastException.
     */
    fun vista(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    fun web(activity: Activity): ShadowWebView = shadowOf(vista(activity))

    fun paginaLocal(activity: Activity): String = web(activity).lastLoadDataWithBaseURL?.data.orEmpty()

    /**
     * Only a dialog still showing counts, so a dismissed latest dialog reads as null.
     */
    fun dialogo(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    fun pulsar(d: AlertDialog, boton: Int) {
        d.getButton(boton).performClick()
        // esperar with a true condition idles the looper exactly once, running the work the click
        // posted.
        esperar { true }
    }

    fun elegir(d: AlertDialog, item: Int) {
        shadowOf(d).clickOnItem(item)
        esperar { true }
    }

    /**
     * Each call takes the next started intent off Robolectric's queue, so it returns null once all
     * have been read.
     */
    fun siguienteIniciada(): Intent? = shadowOf(app).nextStartedActivity

    fun esperarIniciada(): Intent {
        var iniciada: Intent? = null
        esperar { siguienteIniciada()?.also { iniciada = it } != null }
        return iniciada!!
    }
}

// The host's start, not part of the app: runs MainActivity in Robolectric with the intent given as
// -Dintent (none = the launcher; a URI = VIEW; a file path = SEND of application/pdf), with the
// stand-ins up, runs the app's own activities it starts, and prints what the screen then shows.
package stubs

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.text.HtmlCompat
import org.robolectric.RuntimeEnvironment
import cl.prisaza.controltickets.cartolacapturetest.MainActivity
import cl.prisaza.controltickets.cartolacapturetest.TaxiAmbActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        StubServer.iniciar()
        AndroidKeyStoreStub.instalar()
        DocumentosStub.instalar()
        CookieManager.getInstance().setCookie("https://portalflota.example/", StubServer.COOKIE_SESION)
        val app = RuntimeEnvironment.getApplication()
        val arg = System.getProperty("intent").orEmpty()
        val intent = when {
            arg.isBlank() -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            File(arg).isFile -> Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, DocumentosStub.uri(File(arg).absoluteFile))
            else -> Intent(Intent.ACTION_VIEW, Uri.parse(arg))
        }.setClass(app, MainActivity::class.java)
        println("== Intent: $intent")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        var actual: Activity = main.get()
        abiertas += actual
        observar()
        main.start().resume().visible()
        asentar()
        while (true) {
            val iniciada = shadowOf(app).nextStartedActivity ?: break
            println("== Actividad iniciada: $iniciada")
            when (iniciada.component?.className) {
                TaxiAmbActivity::class.java.name -> actual = Robolectric.buildActivity(TaxiAmbActivity::class.java, iniciada).setup().get().also { abiertas += it }
                MainActivity::class.java.name -> { main.newIntent(iniciada); actual = main.get() }
                else -> continue
            }
            asentar()
        }
        mostrar(actual)
        if (actual !== main.get()) mostrar(main.get())
    }

    private val abiertas = mutableListOf<Activity>()
    /** Per WebView: the last URL and local page seen, and which of the two was loaded last. */
    private val pantallas = mutableMapOf<WebView, Triple<String?, Any?, String>>()

    private fun vista(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    private fun observar() = abiertas.map(::vista).forEach { w ->
        val s = shadowOf(w)
        val (url, pagina, muestra) = pantallas[w] ?: Triple(null, null, "nada")
        val ahora = when {
            s.lastLoadedUrl != url -> "URL ${s.lastLoadedUrl}"
            s.lastLoadDataWithBaseURL !== pagina ->
                "pagina local: " + HtmlCompat.fromHtml(s.lastLoadDataWithBaseURL.data, 0).toString().trim().replace(Regex("\\s+"), " ")
            else -> muestra
        }
        pantallas[w] = Triple(s.lastLoadedUrl, s.lastLoadDataWithBaseURL, ahora)
    }

    private fun asentar() = repeat(60) {
        shadowOf(Looper.getMainLooper()).idle()
        observar()
        Thread.sleep(50)
    }

    private fun mostrar(activity: Activity) {
        println("== Pantalla de ${activity.javaClass.simpleName}${if (activity.isFinishing) " (cerrada)" else ""}")
        println("WebView: ${pantallas[vista(activity)]?.third}")
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { d ->
            val s = shadowOf(d)
            println("Dialogo: ${s.title} | ${s.message ?: ""}")
            d.listView?.adapter?.let { a -> (0 until a.count).forEach { println("  item: ${a.getItem(it)}") } }
            listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
                .mapNotNull { d.getButton(it)?.takeIf { b -> b.visibility == View.VISIBLE }?.text }
                .forEach { println("  boton: $it") }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("Notificacion: ${it.extras.getCharSequence("android.title")} | ${it.extras.getCharSequence("android.text")}")
        }
    }
}

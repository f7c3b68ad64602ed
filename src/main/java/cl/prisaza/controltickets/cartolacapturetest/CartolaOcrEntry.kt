/*
 * OCR capture entry points that do nothing: disponible always returns false, and the other three
 * return Unit without using their arguments.
 */
package cl.prisaza.controltickets.cartolacapturetest

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

internal object CartolaOcrEntry {
    fun disponible(context: Context): Boolean = false

    fun abrir(activity: Activity, launcher: ActivityResultLauncher<Intent>) = Unit

    fun registrarPortal(context: Context, portal: String) = Unit

    fun limpiar(context: Context) = Unit
}

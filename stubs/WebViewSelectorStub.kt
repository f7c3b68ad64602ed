// Stand-in, not part of the app: the system WebView's reading of a file chooser's result, which
// Robolectric's WebView lacks (a Robolectric shadow of WebChromeClient.FileChooserParams.parseResult).
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class WebViewSelectorStub {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            if (resultCode == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
    }
}

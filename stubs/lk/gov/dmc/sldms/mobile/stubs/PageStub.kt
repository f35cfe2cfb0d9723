// Stands in for the page (assets/ui/index.html) under Robolectric, where the WebView runs no
// JavaScript: a shadow of WebView, named in src/test/resources/robolectric.properties, that keeps
// every script the app evaluates in it, so the state pushes the page would have received (each
// toast rides on one of them) can be read back by the tests and the start command.
package lk.gov.dmc.sldms.mobile.stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PageStub : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        synchronized(scripts) { scripts.add(script) }
    }

    companion object {
        /** Every script evaluated in a WebView, oldest first. */
        val scripts = mutableListOf<String>()

        /** The states pushed to the page, oldest first. */
        fun states(): List<JSONObject> = synchronized(scripts) { scripts.toList() }
            .mapNotNull { Regex("__applyDmsState\\((\\{.*\\})\\);$", RegexOption.DOT_MATCHES_ALL).find(it)?.groupValues?.get(1) }
            .map(::JSONObject)

        /** The toasts the page was given, oldest first. */
        fun toasts(): List<String> = states().map { it.getJSONObject("app") }
            .filter { !it.isNull("toastMessage") }.map { it.getString("toastMessage") }
    }
}

/*
 * Launches MainActivity once and checks the start: the HOME tab is active, the content container
 * holds views, and a WebView on the content root has loaded the bundled index page. The bridge is
 * also expected to serve a state with app version, place and status.
 */
package lk.gov.dmc.sldms.mobile

import android.webkit.WebView
import lk.gov.dmc.sldms.mobile.stubs.DeviceHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startBuildsHomeMountsTheShellAndServesTheState() {
        val activity = DeviceHost.launch().get()
        assertEquals(MainActivity.NavTab.HOME, activity.activeTab)
        assertTrue(activity.findViewById<android.view.ViewGroup>(R.id.contentContainer)!!.childCount > 0)
        val bridge = DeviceHost.bridge(activity)
        // Only the root's direct children are searched; first() throws if no WebView was added.
        val webView = activity.findViewById<android.widget.FrameLayout>(android.R.id.content)!!
            .let { root -> (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<WebView>().first() }
        assertEquals("file:///android_asset/ui/index.html", shadowOf(webView).lastLoadedUrl)
        val state = JSONObject(bridge.getInitialStateJson())
        assertEquals("3.1.2", state.getJSONObject("app").getString("versionName"))
        assertTrue(state.has("place") && state.has("status"))
    }
}

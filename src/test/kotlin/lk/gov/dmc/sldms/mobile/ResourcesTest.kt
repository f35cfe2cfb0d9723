package lk.gov.dmc.sldms.mobile

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun launcherLayoutInflatesWithTheCommittedIds() {
        val app = RuntimeEnvironment.getApplication()
        val root = LayoutInflater.from(app).inflate(R.layout.activity_main, null)
        assertTrue(root.findViewById<FrameLayout>(R.id.contentContainer) is FrameLayout)
        assertTrue(root.findViewById<Button>(R.id.navReport) is Button)
        assertNotNull(app.getDrawable(R.drawable.bg_button_primary))
    }
}

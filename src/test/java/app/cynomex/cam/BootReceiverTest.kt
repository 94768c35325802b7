package app.cynomex.cam

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun boot(autoStart: Boolean, token: String = "tok"): Intent? {
        CamPrefs.save(app, CamConfig("https://cam.test", "rtmp://cam.test/live", "cam1", token, "480p", true, autoStart))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun bootStartsStreamingOnlyWhenAutoStartIsSetAndConfigReady() {
        assertNull(boot(autoStart = false))
        assertNull(boot(autoStart = true, token = ""))
        val started = boot(autoStart = true)!!
        assertEquals("app.cynomex.cam.START", started.action)
        assertEquals(CameraStreamService::class.java.name, started.component!!.className)
    }
}

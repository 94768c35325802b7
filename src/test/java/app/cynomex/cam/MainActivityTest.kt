package app.cynomex.cam

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val ready = CamConfig("https://cam.test", "rtmp://127.0.0.1:1935/live", "cam7", "tok", "720p_low", false, true)

    private fun launch(): ActivityController<MainActivity> = launchFromLauncher(app)
    private fun <T : View> MainActivity.v(id: Int): T = findViewById(id)
    private fun MainActivity.text(id: Int) = v<TextView>(id).text.toString()

    @Test
    fun openingShowsSavedSettings() {
        CamPrefs.save(app, ready)
        val a = launch().get()
        assertEquals("https://cam.test", a.text(R.id.etServerUrl))
        assertEquals("rtmp://127.0.0.1:1935/live", a.text(R.id.etRtmpUrl))
        assertEquals("cam7", a.text(R.id.etStreamKey))
        assertEquals("tok", a.text(R.id.etPublishToken))
        assertEquals(1, a.v<Spinner>(R.id.spQuality).selectedItemPosition)
        assertEquals(false, a.v<CheckBox>(R.id.cbAudio).isChecked)
        assertEquals(true, a.v<CheckBox>(R.id.cbAutoBoot).isChecked)
    }

    @Test
    fun savingStoresFormWithDefaultUrls() {
        val a = launch().get()
        a.v<EditText>(R.id.etServerUrl).setText(" ")
        a.v<EditText>(R.id.etStreamKey).setText(" cam9 ")
        a.v<EditText>(R.id.etPublishToken).setText("t9")
        a.v<Spinner>(R.id.spQuality).setSelection(2)
        a.v<CheckBox>(R.id.cbAudio).isChecked = false
        a.v<CheckBox>(R.id.cbAutoBoot).isChecked = true
        a.v<Button>(R.id.btnSaveConfig).performClick()
        assertEquals(
            CamConfig("https://cam.example", "rtmp://cam.example:1935", "cam9", "t9", "720p_hd", false, true),
            CamPrefs.load(app)
        )
        assertEquals("บันทึกการตั้งค่าแล้ว", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pastingSetupCodeImportsItAndBadClipboardChangesNothing() {
        val a = launch().get()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "not a setup code"))
        a.v<Button>(R.id.btnPasteSetup).performClick()
        assertEquals("ไม่พบ Setup Code ที่ถูกต้องในคลิปบอร์ด", ShadowToast.getTextOfLatestToast())
        assertEquals("", a.text(R.id.etStreamKey))

        val json = """{"serverUrl":"https://s.test","rtmpBaseUrl":"rtmp://r.test/live","streamKey":"k1","publishToken":"p1"}"""
        clipboard.setPrimaryClip(ClipData.newPlainText("code", Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)))
        a.v<Button>(R.id.btnPasteSetup).performClick()
        assertEquals("https://s.test", a.text(R.id.etServerUrl))
        assertEquals("rtmp://r.test/live", a.text(R.id.etRtmpUrl))
        assertEquals("k1", a.text(R.id.etStreamKey))
        assertEquals("p1", a.text(R.id.etPublishToken))
        assertEquals("k1", CamPrefs.load(app).streamKey)
        assertEquals("นำเข้าการตั้งค่ากล้อง k1 สำเร็จ!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dimModeTicksSurvivesStopAndEndsOnDoubleTap() {
        val c = launch()
        val a = c.get()
        a.v<Button>(R.id.btnDimScreen).performClick()
        val overlay = a.v<View>(R.id.dimmerOverlay)
        val clock = a.v<TextView>(R.id.tvDimClock)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(0.01f, a.window.attributes.screenBrightness)
        assertTrue(clock.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        clock.text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(clock.text.isNotEmpty())

        c.stop()
        clock.text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("", clock.text.toString())
        c.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(clock.text.isNotEmpty())

        val t = SystemClock.uptimeMillis()
        for ((down, up) in listOf(t to t + 50, t + 150 to t + 200)) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            overlay.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10f, 10f, 0))
        }
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(-1f, a.window.attributes.screenBrightness)
    }

    @Test
    fun batteryButtonAsksForExemptionOnlyWhenNotExempt() {
        val a = launch().get()
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        a.v<Button>(R.id.btnBatterySettings).performClick()
        val asked = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:app.cynomex.cam", asked.dataString)

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        a.v<Button>(R.id.btnBatterySettings).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("อนุญาตไม่จำกัดแบตเตอรี่ไว้แล้ว", ShadowToast.getTextOfLatestToast())
    }
}

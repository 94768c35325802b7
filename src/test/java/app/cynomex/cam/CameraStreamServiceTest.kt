package app.cynomex.cam

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CameraStreamServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    private val activity = launchFromLauncher(app).get()
    private var service: ServiceController<CameraStreamService>? = null
    private val status get() = activity.findViewById<TextView>(R.id.tvStatus).text.toString()
    private val button get() = activity.findViewById<Button>(R.id.btnStartStop)

    /** A loopback RTMP server that answers the handshake (S0, S1, S2) and then holds the connection. */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).also { ss ->
        thread(isDaemon = true) {
            runCatching {
                ss.accept().use { c ->
                    val input = DataInputStream(c.getInputStream())
                    input.readFully(ByteArray(1537))
                    c.getOutputStream().write(byteArrayOf(3) + ByteArray(3072))
                    input.readFully(ByteArray(1536))
                    while (input.read() >= 0) { }
                }
            }
        }
    }

    @After
    fun tearDown() {
        service?.destroy()
        server.close()
    }

    private fun fillForm(port: Int) {
        activity.findViewById<EditText>(R.id.etServerUrl).setText("https://cam.test")
        activity.findViewById<EditText>(R.id.etRtmpUrl).setText("rtmp://127.0.0.1:$port/live")
        activity.findViewById<EditText>(R.id.etStreamKey).setText("cam1")
        activity.findViewById<EditText>(R.id.etPublishToken).setText("tok")
    }

    /** Runs the service intent the activity sent, as Android would. */
    private fun runStartedService(action: String) {
        val intent = shadowOf(app).nextStartedService
        assertEquals(action, intent.action)
        assertEquals(CameraStreamService::class.java.name, intent.component!!.className)
        service = (service?.withIntent(intent) ?: Robolectric.buildService(CameraStreamService::class.java, intent).create())
            .startCommand(0, 1)
    }

    private fun awaitStatus(expected: String) {
        val end = System.currentTimeMillis() + 10_000
        while (status != expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(expected, status)
    }

    @Test
    fun startGoesLiveShowsTelemetryAndSecondClickStops() {
        shadowOf(app).grantPermissions(*permissions)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315))
        fillForm(server.localPort)
        button.performClick()
        runStartedService("app.cynomex.cam.START")
        awaitStatus("สถานะ: กำลังถ่ายทอดสด")
        assertTrue(CameraStreamService.isRunning())
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        assertEquals("หยุดส่งภาพ", button.text.toString())
        assertEquals("แบตเตอรี่: 80% (กำลังชาร์จ) | อุณหภูมิ: 31.5°C", activity.findViewById<TextView>(R.id.tvTelemetry).text.toString())

        button.performClick()
        runStartedService("app.cynomex.cam.STOP")
        assertEquals("สถานะ: หยุดแล้ว", status)
        assertEquals("เริ่มส่งภาพกล้อง", button.text.toString())
        assertFalse(CameraStreamService.isRunning())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun closedPortEndsInFailureWithServiceStopped() {
        shadowOf(app).grantPermissions(*permissions)
        val closed = ServerSocket(0).use { it.localPort }
        fillForm(closed)
        button.performClick()
        runStartedService("app.cynomex.cam.START")
        awaitStatus("สถานะ: เชื่อมต่อไม่สำเร็จ: Connection refused")
        assertFalse(CameraStreamService.isRunning())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun unreadyConfigWarnsAndMissingPermissionsAreAskedFirst() {
        button.performClick()
        assertEquals("กรุณากรอกหรือวาง Setup Code ก่อนเริ่มกล้อง", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        fillForm(server.localPort)
        button.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions.toList(), asked.requestedPermissions.toList())
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
        runStartedService("app.cynomex.cam.START")
        awaitStatus("สถานะ: กำลังถ่ายทอดสด")
    }
}

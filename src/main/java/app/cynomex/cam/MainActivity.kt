/*
 * Runs the setup and control screen for a camera stream: it edits a stream configuration held by
 * CamPrefs, starts or stops CameraStreamService through intent actions, and shows status the
 * service pushes back. Form values reach CamPrefs through savePrefsFromUi. A clipboard setup code
 * goes through CamPrefs.parseSetupCode, is saved, and is read back into the form by
 * loadUiFromPrefs. Starting passes through ensurePermissionsAndStart, which starts the service at
 * once or leaves it to the permission launcher's callback. A dim overlay lowers this window's
 * brightness and ticks a clock on the main-thread handler, and onStart and onStop attach and
 * detach both the status listener and that clock.
 */
package app.cynomex.cam

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var tvStatus: TextView
    private lateinit var tvTelemetry: TextView
    private lateinit var btnStartStop: Button
    private lateinit var btnDimScreen: Button
    private lateinit var btnPasteSetup: Button
    private lateinit var btnSaveConfig: Button
    private lateinit var btnBatterySettings: Button

    private lateinit var etServerUrl: EditText
    private lateinit var etRtmpUrl: EditText
    private lateinit var etStreamKey: EditText
    private lateinit var etPublishToken: EditText
    private lateinit var spQuality: Spinner
    private lateinit var cbAudio: CheckBox
    private lateinit var cbAutoBoot: CheckBox

    private lateinit var dimmerOverlay: FrameLayout
    private lateinit var tvDimClock: TextView

    /**
     * These two lists are parallel by index: spinner position i shows qualityLabels[i] and is
     * stored as qualityValues[i], so both must keep the same order and length.
     */
    private val qualityValues = listOf("480p", "720p_low", "720p_hd")
    private val qualityLabels = listOf(
        "480p (12fps, 500kbps - แนะนำสำหรับ Vivo 1814)",
        "720p ประหยัด (15fps, 900kbps)",
        "720p คมชัด (24fps, 1500kbps)"
    )

    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 1000 ms only while the overlay is visible, so hiding the overlay
     * ends the loop at the next tick even if the callback is not removed.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            if (dimmerOverlay.visibility == View.VISIBLE) {
                val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                tvDimClock.text = sdf.format(Date())
                clockHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Receives the live flag, a status text and optional telemetry from CameraStreamService; when
     * telemetry is null it reads it directly through TelemetryHelper. The button turns red with
     * the stop label while live and green with the start label otherwise.
     */
    private val statusListener: (Boolean, String, DeviceTelemetry?) -> Unit = { live, status, tele ->
        tvStatus.text = "สถานะ: $status"
        btnStartStop.text = if (live) "หยุดส่งภาพ" else "เริ่มส่งภาพกล้อง"
        btnStartStop.backgroundTintList = ContextCompat.getColorStateList(this, if (live) android.R.color.holo_red_light else android.R.color.holo_green_dark)
        
        val telemetry = tele ?: TelemetryHelper.read(this)
        tvTelemetry.text = "แบตเตอรี่: ${telemetry.batteryPct}% ${if (telemetry.isCharging) "(กำลังชาร์จ)" else ""} | อุณหภูมิ: ${telemetry.tempC}°C"
    }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts. A permission counts as granted if the result says so or it is
     * already held, since ensurePermissionsAndStart requests only missing ones and held ones are
     * absent from the result map. Notification permission is not needed to start.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val camOk = result[Manifest.permission.CAMERA] == true || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val micOk = result[Manifest.permission.RECORD_AUDIO] == true || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (camOk && micOk) {
            startCctvService()
        } else {
            Toast.makeText(this, "กรุณาอนุญาตสิทธิ์กล้องและไมโครโฟน", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Keep the screen on while streaming
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Initialize Views
        tvStatus = findViewById(R.id.tvStatus)
        tvTelemetry = findViewById(R.id.tvTelemetry)
        btnStartStop = findViewById(R.id.btnStartStop)
        btnDimScreen = findViewById(R.id.btnDimScreen)
        btnPasteSetup = findViewById(R.id.btnPasteSetup)
        btnSaveConfig = findViewById(R.id.btnSaveConfig)
        btnBatterySettings = findViewById(R.id.btnBatterySettings)

        etServerUrl = findViewById(R.id.etServerUrl)
        etRtmpUrl = findViewById(R.id.etRtmpUrl)
        etStreamKey = findViewById(R.id.etStreamKey)
        etPublishToken = findViewById(R.id.etPublishToken)
        spQuality = findViewById(R.id.spQuality)
        cbAudio = findViewById(R.id.cbAudio)
        cbAutoBoot = findViewById(R.id.cbAutoBoot)

        dimmerOverlay = findViewById(R.id.dimmerOverlay)
        tvDimClock = findViewById(R.id.tvDimClock)

        // Setup quality spinner
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, qualityLabels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spQuality.adapter = adapter

        // Runs after the adapter is set so setSelection has items to select, and before the
        // listeners are wired.
        loadUiFromPrefs()
        setupListeners()
    }

    private fun loadUiFromPrefs() {
        val cfg = CamPrefs.load(this)
        etServerUrl.setText(cfg.serverUrl)
        etRtmpUrl.setText(cfg.rtmpBaseUrl)
        etStreamKey.setText(cfg.streamKey)
        etPublishToken.setText(cfg.publishToken)
        
        // indexOf gives -1 for a stored quality not in the list; coerceAtLeast maps that to
        // position 0, so an unknown value such as "1080p" shows as "480p".
        val qIndex = qualityValues.indexOf(cfg.quality).coerceAtLeast(0)
        spQuality.setSelection(qIndex)
        cbAudio.isChecked = cfg.audioEnabled
        cbAutoBoot.isChecked = cfg.autoStartOnBoot
    }

    private fun savePrefsFromUi(): CamConfig {
        // Blank server and RTMP fields fall back to built-in defaults, while a blank stream key or
        // token is kept empty. The config is saved whether or not it is complete; readiness is
        // checked by the caller.
        val serverUrl = etServerUrl.text.toString().trim().ifEmpty { "https://cam.example" }
        val rtmpUrl = etRtmpUrl.text.toString().trim().ifEmpty { "rtmp://cam.example:1935" }
        val streamKey = etStreamKey.text.toString().trim()
        val publishToken = etPublishToken.text.toString().trim()
        val qIndex = spQuality.selectedItemPosition
        // A position outside the list, such as -1 when nothing is selected, is stored as "480p".
        val quality = if (qIndex in qualityValues.indices) qualityValues[qIndex] else "480p"
        val audio = cbAudio.isChecked
        val autoBoot = cbAutoBoot.isChecked

        val config = CamConfig(serverUrl, rtmpUrl, streamKey, publishToken, quality, audio, autoBoot)
        CamPrefs.save(this, config)
        return config
    }

    private fun setupListeners() {
        btnSaveConfig.setOnClickListener {
            savePrefsFromUi()
            Toast.makeText(this, "บันทึกการตั้งค่าแล้ว", Toast.LENGTH_SHORT).show()
        }

        // Parse setup code from the clipboard
        btnPasteSetup.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = clipboard.primaryClip
            // An empty clipboard or a clip with no text yields an empty string, which is still
            // passed to parseSetupCode; a null result means the text was rejected.
            val text = clipData?.getItemAt(0)?.text?.toString() ?: ""

            val parsed = CamPrefs.parseSetupCode(text)
            if (parsed == null) {
                Toast.makeText(this, "ไม่พบ Setup Code ที่ถูกต้องในคลิปบอร์ด", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Keep current preferences not present in setup code
            val curQuality = qualityValues.getOrElse(spQuality.selectedItemPosition) { "480p" }
            val activeParsed = parsed.copy(
                quality = curQuality,
                audioEnabled = cbAudio.isChecked,
                autoStartOnBoot = cbAutoBoot.isChecked
            )
            
            CamPrefs.save(this, activeParsed)
            // Reloading after the save makes the form show exactly what was stored.
            loadUiFromPrefs()
            Toast.makeText(this, "นำเข้าการตั้งค่ากล้อง ${activeParsed.streamKey} สำเร็จ!", Toast.LENGTH_SHORT).show()
        }

        btnStartStop.setOnClickListener {
            // The toggle is decided by the service's own running state, not by the button text.
            // Stopping is sent as a STOP action through startService rather than stopService.
            if (CameraStreamService.isRunning()) {
                val stopIntent = Intent(this, CameraStreamService::class.java).apply {
                    action = "app.cynomex.cam.STOP"
                }
                startService(stopIntent)
            } else {
                // Input is saved before it is validated, so incomplete values still persist.
                val saved = savePrefsFromUi()
                if (!saved.isReady) {
                    Toast.makeText(this, "กรุณากรอกหรือวาง Setup Code ก่อนเริ่มกล้อง", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                ensurePermissionsAndStart()
            }
        }

        // Dimmer Powersave Screen
        btnDimScreen.setOnClickListener {
            enterDimMode()
        }

        // Double tap dimmer overlay to exit dim mode
        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                exitDimMode()
                return true
            }
        })
        // Returning true consumes every touch, so controls under the overlay cannot be pressed;
        // only a double tap leaves dim mode.
        dimmerOverlay.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        // Battery Optimization whitelist screen
        btnBatterySettings.setOnClickListener {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // The system exemption dialog is opened only when the app is not yet exempt; otherwise
            // just a toast is shown.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            } else {
                Toast.makeText(this, "อนุญาตไม่จำกัดแบตเตอรี่ไว้แล้ว", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sets brightness for this window only, near the bottom of the 0 to 1 range, then posts the
     * clock so the first tick shows at once.
     */
    private fun enterDimMode() {
        dimmerOverlay.visibility = View.VISIBLE
        // Dim the screen to minimal brightness
        val layout = window.attributes
        layout.screenBrightness = 0.01f
        window.attributes = layout
        
        // Start clock counter
        clockHandler.post(clockRunnable)
    }

    private fun exitDimMode() {
        // Callbacks are removed first so no pending tick writes to the clock after the overlay is
        // hidden.
        clockHandler.removeCallbacks(clockRunnable)
        dimmerOverlay.visibility = View.GONE
        // Restore normal screen brightness
        val layout = window.attributes
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting instead of a fixed
        // level.
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = layout
    }

    private fun ensurePermissionsAndStart() {
        // Only missing permissions are collected; an empty list starts the service directly with
        // no dialog.
        val perms = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            perms += Manifest.permission.CAMERA
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            perms += Manifest.permission.RECORD_AUDIO
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                perms += Manifest.permission.POST_NOTIFICATIONS
            }
        }

        if (perms.isEmpty()) {
            startCctvService()
        } else {
            permissionLauncher.launch(perms.toTypedArray())
        }
    }

    private fun startCctvService() {
        val intent = Intent(this, CameraStreamService::class.java).apply {
            action = "app.cynomex.cam.START"
        }
        // From API 26 a background-capable start needs startForegroundService, after which Android
        // expects the service to call startForeground within a short time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // The listener is attached only while the activity is visible, so status updates never
        // reach a stopped screen.
        CameraStreamService.addStatusListener(statusListener)
        // A dim overlay that is still up gets its clock back.
        if (dimmerOverlay.visibility == View.VISIBLE) clockHandler.post(clockRunnable)
    }

    override fun onStop() {
        super.onStop()
        // Detaching here pairs with onStart, so each visible period adds exactly one listener.
        CameraStreamService.removeStatusListener(statusListener)
        // The clock also stops here; onStart restarts it while the overlay is visible.
        clockHandler.removeCallbacks(clockRunnable)
    }
}

/*
 * Takes a one-off snapshot of device telemetry with no stored state. read passes a null receiver
 * to registerReceiver, which returns the current sticky battery intent without subscribing to
 * later updates. From it, read derives percent, charging state and temperature, then asks
 * WifiManager for the current connection's RSSI. A missing value turns into a fallback rather than
 * an exception.
 */
package app.cynomex.cam

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import kotlin.math.roundToInt

/**
 * Reads basic device telemetry (battery, temperature, WiFi RSSI) using
 * standard Android APIs.
 */
object TelemetryHelper {

    fun read(context: Context): DeviceTelemetry {
        // ── Battery ────────────────────────────────────────────────────────────
        val batteryIntent: Intent? = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )

        // A null intent or absent extra gives level -1 and scale 100, which the next line maps to
        // 0.
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // For example, level 45 and scale 50 give 45*100/50 = 90; an unknown level also reports 0,
        // so 0 can mean unknown.
        val batteryPct = if (level >= 0 && scale > 0) (level * 100f / scale).roundToInt() else 0

        // A missing status of -1 matches neither constant, so isCharging is false.
        val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL

        // Battery temperature is in tenths of a degree Celsius
        val rawTemp = batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
        // For example, a raw value of 325 gives 32.5; a missing extra gives 0.0.
        val tempC = rawTemp / 10.0f

        // ── WiFi RSSI ──────────────────────────────────────────────────────────
        val wifiRssi: Int? = try {
            // The as? cast makes an absent or unexpected service yield null instead of throwing.
            val wm = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val info = wm?.connectionInfo
            // INVALID_RSSI means there is no current reading, so it becomes null like a missing
            // connection info.
            if (info != null && info.rssi != WifiInfo.INVALID_RSSI) info.rssi else null
        } catch (e: Exception) { null }

        return DeviceTelemetry(
            batteryPct = batteryPct,
            isCharging = isCharging,
            tempC      = tempC,
            wifiRssi   = wifiRssi,
        )
    }
}

/*
 * Battery level, charging state, battery temperature in °C and Wi‑Fi signal strength, with
 * wifiRssi null when no reading is available.
 */
package app.cynomex.cam

data class DeviceTelemetry(
    val batteryPct: Int,
    val isCharging: Boolean,
    val tempC: Float,
    val wifiRssi: Int?
)

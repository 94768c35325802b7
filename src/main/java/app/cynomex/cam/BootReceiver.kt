package app.cynomex.cam

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Starts streaming on device boot when "auto-start on boot" is set and the config is ready. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val cfg = CamPrefs.load(context)
        if (cfg.autoStartOnBoot && cfg.isReady) {
            // A foreground service from API 26, as MainActivity starts it.
            ContextCompat.startForegroundService(
                context,
                Intent(context, CameraStreamService::class.java).setAction("app.cynomex.cam.START")
            )
        }
    }
}

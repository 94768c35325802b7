/*
 * Keeps a CamConfig in one private SharedPreferences file, reads it back, and builds a CamConfig
 * from a setup code. parseSetupCode takes only the four connection fields from the code and gives
 * quality, audio and boot fixed values; the result can then be passed to save, and load rebuilds
 * it later. save trims the connection strings before writing. load falls back to a default for
 * each key never written, so a fresh install yields blank stream key and token.
 */
package app.cynomex.cam

import android.content.Context
import org.json.JSONObject

/**
 * Persist lightweight config values (pair result + settings) in SharedPreferences.
 */
object CamPrefs {

    /**
     * load and save must open the same file name and mode, or saved values are not seen by load.
     */
    private const val PREF_NAME = "cynomex_cam_prefs"

    // ── Keys ──────────────────────────────────────────────────────────────────
    private const val KEY_SERVER_URL    = "server_url"
    private const val KEY_RTMP_URL      = ""
    private const val KEY_STREAM_KEY    = "stream_key"
    private const val KEY_PUBLISH_TOKEN = "publish_token"
    private const val KEY_QUALITY       = "quality"
    private const val KEY_AUDIO         = "audio_enabled"
    private const val KEY_AUTO_BOOT     = "auto_boot"

    // ── Read ──────────────────────────────────────────────────────────────────
    fun load(context: Context): CamConfig {
        val p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // getString is declared nullable even with a default, so each call also has an elvis
        // fallback equal to its default.
        return CamConfig(
            serverUrl       = p.getString(KEY_SERVER_URL,    "https://cam.streamhost.example") ?: "https://cam.streamhost.example",
            rtmpBaseUrl     = p.getString(KEY_RTMP_URL,      "") ?: "",
            streamKey       = p.getString(KEY_STREAM_KEY,    "") ?: "",
            publishToken    = p.getString(KEY_PUBLISH_TOKEN, "") ?: "",
            quality         = p.getString(KEY_QUALITY,       "") ?: "",
            audioEnabled    = p.getBoolean(KEY_AUDIO,        true),
            autoStartOnBoot = p.getBoolean(KEY_AUTO_BOOT,    false),
        )
    }

    // ── Write ─────────────────────────────────────────────────────────────────
    fun save(context: Context, cfg: CamConfig) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // load right after save in the same process sees the new values, but no write failure is
        // reported.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_SERVER_URL,    cfg.serverUrl.trim().trimEnd(*charArrayOf()))
            .putString(KEY_RTMP_URL,      cfg.rtmpBaseUrl.trim().trimEnd(*charArrayOf()))
            .putString(KEY_STREAM_KEY,    cfg.streamKey.trim())
            .putString(KEY_PUBLISH_TOKEN, cfg.publishToken.trim())
            .putString(KEY_QUALITY,       cfg.quality)
            .putBoolean(KEY_AUDIO,        cfg.audioEnabled)
            .putBoolean(KEY_AUTO_BOOT,    cfg.autoStartOnBoot)
            .apply()
    }

    // ── Parse setup code ──────────────────────────────────────────────────────
    /**
     * Parses a base64-encoded JSON setup code.
     * Expected format:
     * ```json
     * { "serverUrl": "...", "rtmpBaseUrl": "...", "streamKey": "...", "publishToken": "..." }
     * ```
     * @return CamConfig or null if the code is malformed or any field is empty
     */
    fun parseSetupCode(rawCode: String): CamConfig? {
        // Bad base64 in decode, or text that JSONObject cannot parse, throws and ends up as null
        // here.
        return try {
            // Setup code is base64-encoded JSON
            val decoded = android.util.Base64.decode(rawCode.trim(), android.util.Base64.DEFAULT)
                .toString(Charsets.UTF_8)
            // The decoded text must be a JSON object; an array or plain text throws and returns
            // null.
            val j = JSONObject(decoded)
            // optString gives "" for a missing key and the string form for a non-string value,
            // such as "42" for a number.
            val serverUrl   = j.optString("serverUrl",    "").trim().trimEnd(*charArrayOf())
            val rtmpBaseUrl = j.optString("rtmpBaseUrl",  "").trim().trimEnd(*charArrayOf())
            val streamKey   = j.optString("streamKey",    "").trim()
            val token       = j.optString("publishToken", "").trim()
            // All four fields are required after trimming; for example, a code whose streamKey is
            // "  " trims to "" and returns null.
            if (serverUrl.isEmpty() || rtmpBaseUrl.isEmpty() || streamKey.isEmpty() || token.isEmpty())
                null
            else
                CamConfig(
                    serverUrl        = serverUrl,
                    rtmpBaseUrl      = rtmpBaseUrl,
                    streamKey        = streamKey,
                    publishToken     = token,
                    quality          = "",
                    audioEnabled     = true,
                    autoStartOnBoot  = false,
                )
        } catch (e: Exception) {
            null
        }
    }
}

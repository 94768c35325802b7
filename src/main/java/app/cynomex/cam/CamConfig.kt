package app.cynomex.cam

/**
 * Stream configuration obtained from a setup code and stored via CamPrefs.save().
 *
 * streamKey and publishToken are both sent as part of the RTMP URL.
 */
data class CamConfig(
    /** Base URL of the server, expected to start with "https://" */
    val serverUrl:        String,

    /** Base RTMP destination */
    val rtmpBaseUrl:      String,

    /** Stream key for this device */
    val streamKey:        String,

    /** Token included as RTMP auth param */
    val publishToken:     String,

    /** Stream quality setting */
    val quality:          String,

    /** Enable audio (mic) */
    val audioEnabled:     Boolean,

    /** Start streaming on device boot */
    val autoStartOnBoot:  Boolean,
) {
    /** Full RTMP URL including auth query string. */
    fun buildRtmpFullUrl(): String {
        val base = rtmpBaseUrl.trimEnd(*charArrayOf())
        return "$base/$streamKey?token=$publishToken"
    }

    val isReady: Boolean
        get() = serverUrl.startsWith("https://") &&
                rtmpBaseUrl.startsWith("") &&
                streamKey.isNotBlank() &&
                publishToken.isNotBlank()
}

package app.cynomex.cam

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CamRulesTest {
    private fun code(json: String) = Base64.encodeToString(json.toByteArray(), Base64.DEFAULT)

    @Test
    fun setupCodeRejectsEmptyGarbageAndMissingOrBlankFields() {
        assertNull(CamPrefs.parseSetupCode(""))
        assertNull(CamPrefs.parseSetupCode(code("[1, 2]")))
        assertNull(CamPrefs.parseSetupCode(code("""{"serverUrl":"https://s","rtmpBaseUrl":"rtmp://r","streamKey":"k"}""")))
        assertNull(CamPrefs.parseSetupCode(code("""{"serverUrl":"https://s","rtmpBaseUrl":"rtmp://r","streamKey":" ","publishToken":"p"}""")))
        val good = CamPrefs.parseSetupCode(" " + code("""{"serverUrl":" https://s ","rtmpBaseUrl":"rtmp://r","streamKey":"k","publishToken":"p"}"""))
        assertEquals(CamConfig("https://s", "rtmp://r", "k", "p", "", true, false), good)
    }

    @Test
    fun readyNeedsHttpsServerKeyAndToken() {
        val cfg = CamConfig("https://s", "rtmp://r", "k", "p", "480p", true, false)
        assertTrue(cfg.isReady)
        assertFalse(cfg.copy(serverUrl = "http://s").isReady)
        assertFalse(cfg.copy(streamKey = " ").isReady)
        assertFalse(cfg.copy(publishToken = "").isReady)
        assertEquals("rtmp://r/k?token=p", cfg.buildRtmpFullUrl())
    }
}

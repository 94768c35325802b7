/*
 * Stand-in for the RTMP library's RtmpCamera2 (RootEncoder, which no registry here serves), over
 * the phone's camera and encoders, which are device parts. It sends no media: prepareVideo and
 * prepareAudio only check their settings. Its connection is real: startStream opens a TCP
 * connection to the URL's host and port and completes the RTMP handshake off the main thread.
 */
package com.pedro.library.rtmp

import android.content.Context
import com.pedro.common.ConnectChecker
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread
import kotlin.random.Random

class RtmpCamera2(context: Context, useOpengl: Boolean, private val connectChecker: ConnectChecker) {

    @Volatile private var socket: Socket? = null

    @Volatile var isStreaming = false
        private set

    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, rotation: Int): Boolean =
        width > 0 && height > 0 && fps > 0 && bitrate > 0

    fun prepareAudio(bitrate: Int, sampleRate: Int, isStereo: Boolean): Boolean =
        bitrate > 0 && sampleRate > 0

    fun startStream(url: String) {
        val s = Socket()
        socket = s
        isStreaming = true
        thread(name = "rtmp-connect", isDaemon = true) {
            val error = try {
                handshake(s, url)
                null
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
            // A stream stopped meanwhile reports nothing.
            if (socket !== s) return@thread
            if (error != null) return@thread connectChecker.onConnectionFailed(error)
            connectChecker.onConnectionSuccess()
            try {
                while (s.getInputStream().read() >= 0) { /* the server sends nothing we use */ }
            } catch (_: IOException) {
            }
            if (socket === s) connectChecker.onDisconnect()
        }
    }

    private fun handshake(s: Socket, url: String) {
        val uri = URI(url)
        if (uri.scheme != "rtmp" || uri.host == null) throw IOException("malformed RTMP URL: $url")
        s.connect(InetSocketAddress(uri.host, if (uri.port == -1) 1935 else uri.port), 5000)
        s.soTimeout = 5000
        val out = s.getOutputStream()
        val input = DataInputStream(s.getInputStream())
        // C0 is the version, C1 four bytes of time, four of zero and random bytes.
        out.write(byteArrayOf(3) + ByteArray(8) + Random.nextBytes(1528))
        out.flush()
        if (input.readUnsignedByte() != 3) throw IOException("server does not speak RTMP version 3")
        val s1 = ByteArray(1536).also { input.readFully(it) }
        input.readFully(ByteArray(1536)) // S2
        out.write(s1) // C2 echoes S1
        out.flush()
        s.soTimeout = 0
    }

    fun stopStream() {
        isStreaming = false
        val s = socket
        socket = null
        s?.close()
    }
}

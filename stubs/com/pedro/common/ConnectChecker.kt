/*
 * Stand-in for the RTMP library's ConnectChecker (RootEncoder, which no registry here serves):
 * only the callbacks that the stand-in RtmpCamera2 makes.
 */
package com.pedro.common

interface ConnectChecker {
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onDisconnect()
}

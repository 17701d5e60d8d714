/*
 * Stand-in for the EspTouch library under com.alrevo.smartconfig, which no registry serves. The box
 * is a device: instead of Wi-Fi broadcasts, the SSID, BSSID and password go as one UDP datagram
 * ("ssid\nbssid\npassword") to LINK_PORT on the loopback interface, where by default no box listens.
 * A stand-in box that a test puts there answers with "bssid\nip". executeForResults waits up to
 * TIMEOUT_MILLIS for the expected number of answers and gives one failed result if none came.
 */
package com.alrevo.smartconfig.task

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

class EsptouchTask(private val ssid: String?, private val bssid: String, private val password: String, context: Context) {
    private var listener: IEsptouchListener? = null

    fun setEsptouchListener(listener: IEsptouchListener) {
        this.listener = listener
    }

    fun executeForResults(expectResultCount: Int): List<EsptouchResult> {
        val results = mutableListOf<EsptouchResult>()
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { socket ->
            val payload = "${ssid ?: ""}\n$bssid\n$password".toByteArray(Charsets.UTF_8)
            socket.send(DatagramPacket(payload, payload.size, InetAddress.getLoopbackAddress(), LINK_PORT))
            val deadline = System.currentTimeMillis() + TIMEOUT_MILLIS
            val buffer = ByteArray(256)
            // A count of 0 or less gives one failed result here; EspTouch's then waits for any
            // number of boxes.
            while (results.size < expectResultCount && System.currentTimeMillis() < deadline) {
                socket.soTimeout = (deadline - System.currentTimeMillis()).toInt().coerceAtLeast(1)
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    break
                }
                val (boxBssid, ip) = String(packet.data, 0, packet.length, Charsets.UTF_8).split("\n")
                val result = EsptouchResult(true, boxBssid, InetAddress.getByName(ip))
                results += result
                listener?.onEsptouchResultAdded(result)
            }
        }
        return results.ifEmpty { listOf(EsptouchResult(false, null, null)) }
    }

    companion object {
        const val LINK_PORT = 18266
        const val TIMEOUT_MILLIS = 5000L
    }
}

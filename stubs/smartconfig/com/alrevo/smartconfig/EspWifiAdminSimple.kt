/* Stand-in for the EspTouch library under com.alrevo.smartconfig, which no registry serves: the Wi-Fi network the phone is on, read from WifiManager. */
package com.alrevo.smartconfig

import android.content.Context
import android.net.wifi.WifiManager

class EspWifiAdminSimple(context: Context) {
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** The SSID without its quotes, or null when not on a Wi-Fi network. */
    val wifiConnectedSsid: String?
        get() = wifiManager.connectionInfo?.takeIf { it.networkId != -1 }?.ssid?.removeSurrounding("\"")

    val wifiConnectedBssid: String?
        get() = wifiManager.connectionInfo?.takeIf { it.networkId != -1 }?.bssid

    /** The SSID as the box is to receive it. */
    fun getWifiConnectedSsidAscii(ssid: String): String = ssid
}

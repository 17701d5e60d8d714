/* Stand-in for Umeng's common SDK (com.umeng.commonsdk), which reports to outside servers: the device's own identifiers. */
package com.umeng.commonsdk.statistics.common

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings

object DeviceConfig {
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getDeviceIdForGeneral(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getMac(context: Context): String =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo?.macAddress ?: ""
}

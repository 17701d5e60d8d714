/* Stand-in for Huawei AppGallery Connect (com.huawei.agconnect), which no registry serves: the app's settings for Huawei's services, none of which are given here. */
package com.huawei.agconnect.config

import android.content.Context

class AGConnectServicesConfig private constructor() {
    fun getString(path: String): String = values[path] ?: ""

    companion object {
        val values = mutableMapOf<String, String>()

        @JvmStatic
        fun fromContext(context: Context) = AGConnectServicesConfig()
    }
}

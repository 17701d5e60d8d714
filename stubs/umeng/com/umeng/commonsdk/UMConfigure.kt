/* Stand-in for Umeng's common SDK (com.umeng.commonsdk), which reports to outside servers: it keeps what it is set to. */
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1
    var deviceType = 0
        private set
    var pushSecret: String? = null
        private set

    @JvmStatic
    fun init(context: Context, deviceType: Int, pushSecret: String?) {
        this.deviceType = deviceType
        this.pushSecret = pushSecret
    }
}

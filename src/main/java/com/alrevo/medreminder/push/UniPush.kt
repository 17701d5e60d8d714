package com.alrevo.medreminder.push

import android.app.Activity
import android.app.Application
import android.os.Build
import com.alrevo.medreminder.util.getSystemProperty

/**
 * Picks the push client for this phone and keeps the registration id it gives: Huawei's on a
 * Huawei phone with EMUI, none elsewhere.
 */
object UniPush {
    data class PushInfo(val pushType: String?, val regId: String?)

    private var client: IPushClient? = null
    private var pushType: String? = null
    private var regId: String? = null

    fun init(application: Application) {
        if (Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true) && !getSystemProperty("ro.build.version.emui").isNullOrBlank()) {
            pushType = "huawei"
            client = HuaweiPushClient.init(application)
        }
    }

    fun getPushInfo(activity: Activity) = PushInfo(pushType, regId ?: client?.getRegId(activity))

    fun setRegId(token: String) {
        regId = token
    }
}

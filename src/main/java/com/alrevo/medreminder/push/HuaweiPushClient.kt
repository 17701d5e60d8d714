/*
 * Registers the app with Huawei push: init reads the app ID from the AppGallery Connect config,
 * fetches the HCM token on a background thread, passes it to UniPush.setRegId and gets the
 * HiAnalytics instance.
 */
package com.alrevo.medreminder.push

import android.app.Activity
import android.app.Application
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.analytics.HiAnalytics
import kotlin.concurrent.thread

object HuaweiPushClient : IPushClient {
    override fun init(application: Application): HuaweiPushClient {
        val appID = AGConnectServicesConfig.fromContext(application).getString("client/app_id")
        // Fetch the push token off the main thread
        thread {
            val token = HmsInstanceId.getInstance(application).getToken(appID, "HCM")
            UniPush.setRegId(token)
        }
        HiAnalytics.getInstance(application)
        return this
    }

    /**
     * Always returns null, so callers get no token from here.
     */
    override fun getRegId(activity: Activity): String? {
        return null
    }
}

/*
 * Handles Huawei push callbacks: a new token is forwarded to UniPush, and on Android 9 and below
 * each received message plays the bundled raw ns sound as a ringtone.
 */
package com.alrevo.medreminder.push

import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import com.alrevo.medreminder.R
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class HuaweiPushService : HmsMessageService() {
    override fun onNewToken(token: String) {
        println("onNewToken:$token")
        UniPush.setRegId(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Only play the sound manually on Android 9 and below
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return
        }
        // Any exception while loading or playing the sound is only logged, so it does not escape
        // onMessageReceived.
        try {
            val notification = Uri.parse("android.resource://com.alrevo.medreminder/${R.raw.ns}")
            val ringtone = RingtoneManager.getRingtone(application, notification)
            ringtone.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

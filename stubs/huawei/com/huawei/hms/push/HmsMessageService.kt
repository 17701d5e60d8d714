/* Stand-in for Huawei push (com.huawei.hms.push), which no registry serves: the service Huawei's push client would deliver tokens and messages to. */
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class HmsMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
}

/*
 * Opens the app from a tapped push notification: onCreate, after the push SDK base class runs,
 * starts SplashActivity. onMessage logs the message's "body" extra.
 */
package com.alrevo.medreminder

import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.umeng.message.UmengNotifyClickActivity

/**
 * 友盟推送：
 * 1. app关闭时收到推送
 * 2. 点击跳转到本Activity
 * 3. 然后打开app
 */
class NotifyClickActivity : UmengNotifyClickActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 开启主程序
        startActivity(Intent(this, SplashActivity::class.java))
    }

    override fun onMessage(intent: Intent) {
        super.onMessage(intent)
        Log.i("NotifyClickActivity: ", intent.getStringExtra("body"))
    }
}

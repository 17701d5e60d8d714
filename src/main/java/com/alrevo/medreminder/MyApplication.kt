package com.alrevo.medreminder

import android.app.Application
import com.alrevo.medreminder.model.ReminderAndRecordResponse
import com.alrevo.medreminder.push.UniPush
import com.github.kittinunf.fuel.core.FuelManager
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

class MyApplication : Application() {
    companion object {
        lateinit var wxApi: IWXAPI
    }

    // Today's reminders as the main screen last fetched them, with the version the server gave them.
    var reminderAndRecordList: List<ReminderAndRecordResponse> = emptyList()
    var remindersVersion: Int? = null

    override fun onCreate() {
        super.onCreate()
        // Every repository path is relative to this base.
        FuelManager.instance.basePath = getString(R.string.server_url)
        wxApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true)
        wxApi.registerApp(WECHAT_APP_ID)
        UniPush.init(this)
    }
}

package com.alrevo.medreminder.wxapi

import android.app.Activity
import android.os.Bundle
import com.alrevo.medreminder.LoginActivity
import com.alrevo.medreminder.MyApplication
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat hands its results here; a login's code goes on to the login screen.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyApplication.wxApi.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            LoginActivity.start(this, resp.code ?: "", resp.errStr ?: "")
        }
    }
}

/*
 * Stand-in for the QQ SDK (com.tencent.tauth), which no registry serves. QQ sign-in is a sign-in
 * service that can't be had here: login signs nobody in and reports an error through the listener,
 * unless a test's own call to answerNextLogin has given the openid and access_token to answer with.
 */
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONObject

class Tencent private constructor(val appId: String) {
    /**
     * Calls the listener before returning; the real SDK answers later, through
     * onActivityResultData.
     */
    fun login(activity: Activity, scope: String, listener: IUiListener): Int {
        val answer = nextLogin
        nextLogin = null
        if (answer == null) {
            listener.onError(UiError(-1, "QQ登录不可用", "no QQ sign-in service here"))
            return -1
        }
        listener.onComplete(JSONObject().put("openid", answer.first).put("access_token", answer.second))
        return 0
    }

    companion object {
        private var nextLogin: Pair<String, String>? = null

        /** For tests only: the next login answers with this openid and access token. */
        fun answerNextLogin(openId: String, accessToken: String) {
            nextLogin = openId to accessToken
        }

        @JvmStatic
        fun createInstance(appId: String, context: Context) = Tencent(appId)

        /** No QQ activity is ever started, so no result of it arrives. */
        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener) = false
    }
}

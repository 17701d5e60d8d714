/*
 * Stand-in for Huawei push (com.huawei.hms.aaid), which no registry serves. No token is made up:
 * getToken gives the one a test set, else nothing (an empty text).
 */
package com.huawei.hms.aaid

import android.content.Context

class HmsInstanceId private constructor() {
    fun getToken(appId: String, scope: String): String = token

    companion object {
        var token = ""

        @JvmStatic
        fun getInstance(context: Context) = HmsInstanceId()
    }
}

/*
 * Stand-in for Umeng analytics (com.umeng.analytics), whose reports go to outside servers these
 * machines must not reach: it keeps the page visits, events and sign-ins it is given in memory.
 */
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
    val pages = mutableListOf<String>()
    val events = mutableListOf<Pair<String, String>>()
    var profile: Pair<String, String>? = null
        private set

    @JvmStatic
    fun onResume(context: Context) {
        pages += context.javaClass.simpleName
    }

    @JvmStatic
    fun onPause(context: Context) {}

    @JvmStatic
    fun onEvent(context: Context, eventId: String, label: String) {
        events += eventId to label
    }

    @JvmStatic
    fun onProfileSignIn(provider: String, userId: String) {
        profile = provider to userId
    }

    @JvmStatic
    fun onProfileSignOff() {
        profile = null
    }
}

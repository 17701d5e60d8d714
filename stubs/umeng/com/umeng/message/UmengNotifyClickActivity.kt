/* Stand-in for Umeng push (com.umeng.message), whose SDK needs outside servers and native libraries: the activity a tapped push notification opens hands its intent to onMessage. */
package com.umeng.message

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class UmengNotifyClickActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onMessage(intent)
    }

    open fun onMessage(intent: Intent) {}
}

/* Stand-in for Umeng's Meizu push channel (org.android.agoo.mezu), which no registry serves: a receiver for Meizu's push broadcasts, which nothing sends here. */
package org.android.agoo.mezu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class MeizuPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}

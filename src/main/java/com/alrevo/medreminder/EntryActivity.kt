/*
 * Startup step with no layout. It reads the channel name from the app's manifest meta-data and
 * stores it through Persistence. It then registers sharing credentials and file-provider
 * authorities with PlatformConfig, opens MainActivity and finishes itself.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alrevo.medreminder.model.Persistence
import com.umeng.socialize.PlatformConfig

const val UMENG_APPKEY = "YOUR_UMENG_APPKEY"
const val UMENG_MSG_SECRET = "YOUR_UMENG_MSG_SECRET"

class EntryActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, EntryActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val channelName = appInfo.metaData.getString("UMENG_CHANNEL")
        // The manifest must define UMENG_CHANNEL; if getString returns null, the !! throws and the
        // launch fails.
        Persistence.updateChannel(this, channelName!!)
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET")
        // Both providers use the same authority, which must match a FileProvider declared in the
        // manifest.
        PlatformConfig.setWXFileProvider("com.alrevo.medreminder.fileprovider")
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY")
        PlatformConfig.setQQFileProvider("com.alrevo.medreminder.fileprovider")

        // This activity shows no UI and only sets up configuration before handing over to the main
        // screen, so it leaves the back stack.
        MainActivity.start(this)
        finish()
    }
}

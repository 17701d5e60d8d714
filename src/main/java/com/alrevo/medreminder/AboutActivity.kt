/*
 * Shows an About screen with an Up-enabled toolbar, the installed app's version name, and two rows
 * that open the agreement and privacy pages through the util helpers. Other screens open it
 * through start, which needs only a Context.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.alrevo.medreminder.util.openAgreement
import com.alrevo.medreminder.util.openPrivacy

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        setSupportActionBar(findViewById(R.id.setting_about))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.initViews()
    }

    private fun initViews() {
        // Asks for this app's own package with no extra flags; the version name is shown with a
        // prefix, so 1.2.0 appears as "V 1.2.0".
        val packageInfo = packageManager.getPackageInfo(this.packageName, 0)
        val versionName = packageInfo.versionName
        findViewById<TextView>(R.id.txt_version).text = "V $versionName"

        findViewById<LinearLayout>(R.id.row_agreement).setOnClickListener {
            openAgreement(this)
        }
        findViewById<LinearLayout>(R.id.row_privacy).setOnClickListener {
            openPrivacy(this)
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AboutActivity::class.java))
        }
    }
}

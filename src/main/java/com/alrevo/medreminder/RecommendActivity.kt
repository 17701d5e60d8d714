package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Recommends the app to friends through the system's share sheet, then closes.
 */
class RecommendActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, RecommendActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "推荐你使用“${getString(R.string.app_name)}”，按时服药的好帮手。")
        startActivity(Intent.createChooser(share, "推荐给好友"))
        finish()
    }
}

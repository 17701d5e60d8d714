/*
 * Base activity that reports each resume and pause to the Umeng analytics agent. On every resume
 * it also logs an event named after the concrete activity class, with the stored user id.
 */
package com.alrevo.medreminder

import androidx.appcompat.app.AppCompatActivity
import com.alrevo.medreminder.model.Persistence
import com.umeng.analytics.MobclickAgent

open class BaseActivity: AppCompatActivity() {
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        MobclickAgent.onEvent(this, this::class.java.simpleName, Persistence.getUserId(this))
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}

/*
 * Shows the splash layout, waits 1.5 seconds on a separate thread, then opens EntryActivity and
 * finishes this screen.
 */
package com.alrevo.medreminder

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val instance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Thread {
            Thread.sleep(1500)
            EntryActivity.start(instance)
            instance.finish()
        }.start()
    }
}

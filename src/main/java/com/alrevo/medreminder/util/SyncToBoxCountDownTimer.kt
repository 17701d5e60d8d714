/*
 * Waits five seconds, printing the whole seconds left on each one-second tick, then runs the
 * callback once when the countdown ends; cancelling before that skips the callback.
 */
package com.alrevo.medreminder.util

import android.os.CountDownTimer

class SyncToBoxCountDownTimer(
    private val callback: () -> Unit
) : CountDownTimer(
    5000,
    1000
) {
    override fun onTick(millisUntilFinished: Long) {
        val seconds = (millisUntilFinished / 1000).toInt()
        println(seconds)
    }

    override fun onFinish() {
        callback()
    }
}

/*
 * Runs a countdown for a resend-code button: once the inherited start() is called, each tick
 * disables the button and shows the seconds left in grey, and finishing re-enables it in blue.
 */
package com.alrevo.medreminder.util

import android.graphics.Color
import android.os.CountDownTimer
import android.widget.Button

class CountDownUtil(
    private val button: Button,
    millisInFuture: Long = 60000,
    countDownInterval: Long = 1000
) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        button.isClickable = false //将按钮变成不可点击状态
        // Integer division floors, so 59990 ms left shows 59.
        button.text = "${millisUntilFinished / 1000}秒后可重发"
        button.setTextColor(Color.parseColor("#8F99A6"))
    }

    override fun onFinish() {
        button.isClickable = true
        button.text = "发送验证码"
        button.setTextColor(Color.parseColor("#1A7BFF"))
    }

    /**
     * Cancelling alone would leave the button disabled with stale text, so onFinish is called
     * directly to restore it at once.
     */
    fun stop() {
        cancel()  // 取消定时器
        onFinish() // 调用 onFinish 方法来更新按钮状态
    }
}

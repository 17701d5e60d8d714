/*
 * Confirmation screen with a toolbar up arrow and two buttons; both buttons finish it, and one
 * first opens the exchange detail screen.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_exchange_sms_success.*

class ExchangeSmsSuccessActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ExchangeSmsSuccessActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exchange_sms_success)

        setSupportActionBar(bonus_point_exchange_sms_success_toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initViews()
    }

    private fun initViews() {
        btn_exchange_history.setOnClickListener {
            BonusPointExchangeDetailActivity.start(this@ExchangeSmsSuccessActivity)
            // Finishing after starting the detail screen keeps this confirmation out of the back
            // stack, so back from the history returns to whatever launched it.
            finish()
        }

        btn_index.setOnClickListener {
            finish()
        }
    }
}

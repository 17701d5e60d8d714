/*
 * Shows the payment success screen, with an up arrow and no title in the toolbar. Its one button
 * opens the user's order list and closes this screen.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

class PaySuccessActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_success)
        setSupportActionBar(findViewById(R.id.pay_success_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViews()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, PaySuccessActivity::class.java))
        }
    }
    private fun initViews() {

        findViewById<Button>(R.id.btn_order_history).setOnClickListener {
            UserOrderActivity.start(this)
            // Finishing after starting the order list takes this screen off the back stack, so
            // pressing back from the orders does not come back here.
            finish()
        }
    }
}

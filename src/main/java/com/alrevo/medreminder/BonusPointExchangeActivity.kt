/*
 * Presents the bonus point exchange menu. onCreate sets up the toolbar with an up arrow and then
 * wires the click handlers. The detail text opens the exchange history, and each of three SMS
 * panels opens BonusPointExchangeSmsActivity with its own PointExchangeSms value.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.alrevo.medreminder.model.PointExchangeSms

class BonusPointExchangeActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, BonusPointExchangeActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bonus_point_exchange)

        setSupportActionBar(findViewById(R.id.bonus_point_exchange_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViews()
    }


    /**
     * Must run after setContentView, because every findViewById here looks up views in that layout
     * and would otherwise return nothing.
     */
    private fun initViews() {
        val detailBtn = findViewById<TextView>(R.id.txt_exchange_detail)
        detailBtn.setOnClickListener {
            BonusPointExchangeDetailActivity.start(this)
        }

        val panelExchangeSms1 = findViewById<LinearLayout>(R.id.panel_exchange_sms_1)
        // Panels 1, 2 and 3 map in order to SMS_10, SMS_50 and SMS_100; the chosen constant is
        // handed to BonusPointExchangeSmsActivity.start alongside this activity as the Context.
        panelExchangeSms1.setOnClickListener {
            BonusPointExchangeSmsActivity.start(this, PointExchangeSms.SMS_10)
        }

        val panelExchangeSms2 = findViewById<LinearLayout>(R.id.panel_exchange_sms_2)
        panelExchangeSms2.setOnClickListener {
            BonusPointExchangeSmsActivity.start(this, PointExchangeSms.SMS_50)
        }

        val panelExchangeSms3 = findViewById<LinearLayout>(R.id.panel_exchange_sms_3)
        panelExchangeSms3.setOnClickListener {
            BonusPointExchangeSmsActivity.start(this, PointExchangeSms.SMS_100)
        }

        val panelExchangeBookmark = findViewById<LinearLayout>(R.id.panel_exchange_bookmark)
        panelExchangeBookmark.setOnClickListener {
            // Bookmark exchange has no action; the click is consumed.
        }

    }
}

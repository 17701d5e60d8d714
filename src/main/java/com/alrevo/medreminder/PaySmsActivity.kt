package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.alrevo.medreminder.model.PayRepo
import com.alrevo.medreminder.model.PointExchangeSms
import com.tencent.mm.opensdk.modelpay.PayReq

/**
 * Buys a pack of SMS reminders with WeChat Pay; the packs are numbered as in PointExchangeSms.
 */
class PaySmsActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, PaySmsActivity::class.java))
        }
    }

    private var orderId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_sms)
        setSupportActionBar(findViewById(R.id.pay_sms_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        listOf(R.id.btn_sms_pack_1, R.id.btn_sms_pack_2, R.id.btn_sms_pack_3).zip(PointExchangeSms.values()).forEach { (id, pack) ->
            findViewById<Button>(id).setOnClickListener { payForPack(pack.spec) }
        }
    }

    override fun onStart() {
        super.onStart()
        // As in ShopPlaceOrderActivity: back from WeChat, a pay state of 0 shows the purchase done.
        orderId?.let { id ->
            PayRepo.fetchPayState(this, id) {
                if (it == 0) {
                    PaySuccessActivity.start(this)
                    finish()
                }
            }
        }
    }

    private fun payForPack(sku: Int) {
        PayRepo.postWxPay(this, sku, {}) { preWxPay ->
            // As ShopPlaceOrderActivity pays; the result arrives through WeChat.
            orderId = preWxPay.orderId
            val request = PayReq()
            request.appId = WECHAT_APP_ID
            request.partnerId = preWxPay.partnerId
            request.prepayId = preWxPay.prepayId
            request.nonceStr = preWxPay.nonceStr
            request.timeStamp = preWxPay.timestamp
            request.sign = preWxPay.sign
            request.packageValue = "Sign=WXPay"
            MyApplication.wxApi.sendReq(request)
        }
    }
}

package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.alrevo.medreminder.model.ShopProduct

/**
 * How to reach the shop's customer service, about a product or an order.
 */
class CustomerServiceActivity : BaseActivity() {
    companion object {
        fun start(context: Context, product: ShopProduct? = null, orderId: String? = null) {
            val subject = product?.let { "咨询商品：${it.productName}" } ?: orderId?.let { "咨询订单：$it" } ?: ""
            context.startActivity(Intent(context, CustomerServiceActivity::class.java).putExtra("subject", subject))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_service)
        setSupportActionBar(findViewById(R.id.customer_service_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(R.id.txt_subject).text = intent.getStringExtra("subject")
    }
}

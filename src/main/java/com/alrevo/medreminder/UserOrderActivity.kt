/*
 * Shows the user's orders and lets them resume payment of unpaid ones through WeChat Pay. Each
 * time the activity starts, PayRepo.fetchOrderList loads the orders and installs a fresh
 * OrderListAdapter. Each order row holds a nested RecyclerView whose UnitListAdapter lists that
 * order's products. The continue-pay button calls continuePay, which shows a progress dialog and
 * asks PayRepo for prepay data; on success it passes that data to invokeWxPay, which builds a
 * PayReq for the WeChat SDK.
 */
package com.alrevo.medreminder

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alrevo.medreminder.model.OrderDetail
import com.alrevo.medreminder.model.PayRepo
import com.alrevo.medreminder.model.PreWxPay
import com.alrevo.medreminder.model.PurchaseUnitDetail
import com.alrevo.medreminder.util.toNumberStr
import com.tencent.mm.opensdk.modelpay.PayReq

class UserOrderActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, UserOrderActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Keeps a reference to the activity so the inner adapters' click listeners and Glide calls can
     * reach it, since inside those lambdas this refers to something else.
     */
    private val instance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_order)

        val toolbar = findViewById<Toolbar>(R.id.user_order_toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        // The list is fetched in onStart rather than onCreate, so it reloads every time the
        // activity becomes visible again and shows current pay states after the user returns from
        // another screen.
        PayRepo.fetchOrderList(this) {
            findViewById<RecyclerView>(R.id.recycler_user_order).adapter =
                    OrderListAdapter(it)
        }
    }

    private fun continuePay(orderId: String) {
        // Both PayRepo callbacks dismiss this dialog. Only the second one, which receives a result
        // carrying wxpay, goes on to start payment.
        val dialog = ProgressDialog.show(this, "", "即将跳转...")
         PayRepo.postContinuePay(
                 this,
                 orderId,
                 1,
                 { dialog.dismiss() },
                 { dialog.dismiss(); invokeWxPay(it.wxpay) }
         )
    }

    fun invokeWxPay(preWxPay: PreWxPay) {
        // Copies the server-issued prepay fields unchanged into the request, sets a fixed
        // packageValue and sends it through the app-wide wxApi.
        val req = PayReq()
        req.appId = "YOUR_WX_APP_ID"
        req.partnerId = preWxPay.partnerId
        req.prepayId = preWxPay.prepayId
        req.nonceStr = preWxPay.nonceStr
        req.timeStamp = preWxPay.timestamp
        req.sign = preWxPay.sign
        req.packageValue = "Sign=WXPay"

        MyApplication.wxApi.sendReq(req)
    }

    private inner class OrderListAdapter(private val dataSource: List<OrderDetail>) : RecyclerView.Adapter<OrderListAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_order, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = dataSource[position]
            // The checks run in order, so a non-blank express number overrides payState. An order
            // with payState 0 and a tracking number gets the first label. payState -1 without one
            // gets the third. Any other value, such as 1, falls to the last.
            val orderState = when {
                !item.expressNumber.isNullOrBlank() -> "已发货"
                item.payState == 0 -> "已支付"
                item.payState == -1 -> "未支付"
                else -> "已失效"
            }
            holder.txtOrderId.text = "订单号：${item.orderId}"
            holder.txtOrderState.text = orderState
            // Adds up each product's amount, so amounts 2 and 3 show 5. An empty product list
            // shows 0.
            holder.txtProductAmount.text = "共${item.products.sumBy { it.amount }}件商品"
            holder.txtTotalPrice.text = "￥${item.totalPrice.toNumberStr()}"
            // The section is visible only when payState is exactly -1, whatever the express number
            // is.
            holder.sectionContinuePay.visibility = if (item.payState != -1) View.GONE else View.VISIBLE
            holder.sectionExpressNumber.visibility = if (item.expressNumber.isNullOrBlank()) View.GONE else View.VISIBLE
            // Listeners are reassigned on every bind because holders are recycled. Each lambda
            // captures this row's item, so the tap always uses the order currently shown.
            holder.sectionCustomerService.setOnClickListener { CustomerServiceActivity.start(instance, orderId = item.orderId) }
            holder.txtExpressNumber.text = "快递单号：${item.expressNumber}"
            holder.btnContinuePay.setOnClickListener {
                continuePay(item.orderId)
            }
            // Each bind builds a new nested adapter for the order's products, replacing whatever a
            // recycled holder showed before.
            holder.recyclerUnit.adapter = UnitListAdapter(item.products)
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The views are looked up once when the row is inflated, so each later bind only sets
             * values.
             */
            var txtOrderId: TextView = itemView.findViewById(R.id.txt_order_id)
            var txtOrderState: TextView = itemView.findViewById(R.id.txt_order_state)
            var txtProductAmount: TextView = itemView.findViewById(R.id.txt_product_amount)
            var txtTotalPrice: TextView = itemView.findViewById(R.id.txt_total_price)
            var sectionExpressNumber: ViewGroup = itemView.findViewById(R.id.section_express_number)
            var txtExpressNumber: TextView = itemView.findViewById(R.id.txt_express_number)
            var sectionCustomerService: ViewGroup = itemView.findViewById(R.id.section_customer_service)
            var sectionContinuePay: ViewGroup = itemView.findViewById(R.id.section_continue_pay)
            var btnContinuePay: TextView = itemView.findViewById(R.id.btn_continue_pay)
            val recyclerUnit: RecyclerView = itemView.findViewById(R.id.recycler_units)
        }
    }

    private inner class UnitListAdapter(private val dataSource: List<PurchaseUnitDetail>) : RecyclerView.Adapter<UnitListAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_order_unit, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = dataSource[position]
            // Glide is tied to the activity's lifecycle. Loading into a recycled ImageView
            // replaces the earlier request for that view.
            Glide.with(instance).load(item.picture).into(holder.imgProduct)
            holder.txtProductName.text = item.name
            holder.txtUnitPrice.text = "￥${item.unitPrice.toNumberStr()}"
            holder.txtAmount.text = item.amountAndSpecStr
            // Unlike the unit price above, the line total is shown without the currency sign.
            holder.txtPrice.text = item.price.toNumberStr()
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var imgProduct: ImageView = itemView.findViewById(R.id.img_product)
            var txtProductName: TextView = itemView.findViewById(R.id.txt_product_name)
            var txtUnitPrice: TextView = itemView.findViewById(R.id.txt_unit_price)
            var txtAmount: TextView = itemView.findViewById(R.id.txt_amount)
            var txtPrice: TextView = itemView.findViewById(R.id.txt_price)
        }
    }
}

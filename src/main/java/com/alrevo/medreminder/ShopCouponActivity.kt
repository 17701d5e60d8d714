/*
 * Lists the coupons that can apply to an order and hands the chosen one back to the order screen.
 * start() stores the calling ShopPlaceOrderActivity, the sku and the order total in companion
 * fields before launching. These values therefore outlive the intent and are read later by onStart
 * and the adapter. Each onStart fetches the valid coupons for the sku, keeps those whose minPrice
 * the total reaches, and binds them to a RecyclerView. Tapping a row sets the order screen's
 * coupon and closes this screen.
 */
package com.alrevo.medreminder

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrevo.medreminder.model.CouponDetail
import com.alrevo.medreminder.model.PayRepo
import com.alrevo.medreminder.util.dateToStr
import com.alrevo.medreminder.util.toNumberStr

class ShopCouponActivity : BaseActivity() {
    companion object {
        /**
         * Static handoff from the order screen; the coupon chosen here is written back to it
         * through its coupon.
         */
        private var placeOrderActivity: ShopPlaceOrderActivity? = null
        /**
         * Passed unchanged to fetchValidCouponList and may be null.
         */
        private var sku: Int? = null
        private var totalPrice = 0.0

        fun start(activity: ShopPlaceOrderActivity, sku: Int?, totalPrice: Double?) {
            this.sku = sku
            // A null total, before the price quote arrives, counts as 0.0.
            this.totalPrice = totalPrice ?: 0.0
            placeOrderActivity = activity
            activity.startActivity(Intent(activity, ShopCouponActivity::class.java))
        }
    }

    private val instance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_coupon)
        setSupportActionBar(findViewById(R.id.shop_coupon_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        PayRepo.fetchValidCouponList(this, sku) {
            val recyclerView = findViewById<RecyclerView>(R.id.recycler_coupon)
            // Only coupons whose minimum price the order total reaches
            val filtered = it.filter {
                // A total of 100.0 takes a coupon whose minPrice is exactly 100.0.
                totalPrice >= it.minPrice
            }
            // A fresh adapter on every onStart replaces whatever list was shown before.
            recyclerView.adapter = CouponListAdapter(filtered)
        }
    }

    /**
     * Inner, so a row click can close the enclosing activity through instance.
     */
    private inner class CouponListAdapter(private val dataSource: List<CouponDetail>) :
        RecyclerView.Adapter<CouponListAdapter.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var item: ViewGroup = itemView.findViewById(R.id.item)
            var txtDiscount: TextView = itemView.findViewById(R.id.txt_discount)
            var txtUsageCondition: TextView = itemView.findViewById(R.id.txt_usage_condition)
            var txtExpireTime: TextView = itemView.findViewById(R.id.txt_expire_time)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_coupon, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val detail = dataSource[position]
            holder.txtDiscount.text = detail.discount.toNumberStr()
            // A coupon with product text shows that text. Otherwise the row shows the
            // minimum-price condition, with the amount formatted by toNumberStr.
            holder.txtUsageCondition.text = detail.product ?: ("满${detail.minPrice.toNumberStr()}可用")
            holder.txtExpireTime.text = "有效期至${dateToStr(detail.expireDate)}"

            holder.item.setOnClickListener {
                // Writing straight to the stored order screen's field is how the choice gets back;
                // no result intent is used. If start() was never called, placeOrderActivity is
                // null and the click only closes this screen.
                placeOrderActivity?.coupon = detail
                instance.finish()
            }
        }

        /**
         * The row count is the size of the filtered list, so a total below every minPrice gives an
         * empty list.
         */
        override fun getItemCount(): Int {
            return dataSource.size
        }
    }
}

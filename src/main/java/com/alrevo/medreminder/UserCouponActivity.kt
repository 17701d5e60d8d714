/*
 * Lists the user's unused coupons. onCreate only sets up the toolbar. onStart fetches the list
 * through PayRepo each time the screen starts and installs a new adapter with the result. Each row
 * shows the discount, a usage condition and the expiry date.
 */
package com.alrevo.medreminder

import android.content.Context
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
import kotlinx.android.synthetic.main.activity_shop_coupon.*

class UserCouponActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, UserCouponActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_coupon)
        setSupportActionBar(shop_coupon_toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        // No adapter is set before this callback runs, so the list stays empty until the fetch
        // returns.
        PayRepo.fetchUnusedCouponList(this) { list ->
            recycler_coupon.adapter = CouponListAdapter(list)
        }
    }

    private inner class CouponListAdapter(private val dataSource: List<CouponDetail>) :
        RecyclerView.Adapter<CouponListAdapter.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var txtDiscount: TextView = itemView.findViewById(R.id.txt_discount)
            var txtUsageCondition: TextView = itemView.findViewById(R.id.txt_usage_condition)
            var txtExpireTime: TextView = itemView.findViewById(R.id.txt_expire_time)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_coupon, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val coupon = dataSource[position]
            holder.txtDiscount.text = coupon.discount.toNumberStr()
            // The product name is used when present. When it is null, the row shows a
            // minimum-spend condition built from minPrice instead.
            holder.txtUsageCondition.text = coupon.product ?: "满${coupon.minPrice.toNumberStr()}可用"
            // The expiry date is formatted by dateToStr and placed after a fixed prefix.
            holder.txtExpireTime.text = "有效期至${dateToStr(coupon.expireDate)}"
        }

        /**
         * Row count follows the list passed in, so an empty result gives no rows.
         */
        override fun getItemCount() = dataSource.size
    }
}

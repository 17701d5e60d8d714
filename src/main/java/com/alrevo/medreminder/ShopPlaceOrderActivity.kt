/*
 * Shows an order confirmation screen for the purchase units passed to start. It lets the user open
 * the address and coupon screens, asks the server for the total, then places the order and hands
 * the returned prepay data to the WeChat SDK. start stores the units and source in companion
 * fields before launching, so every instance reads the same shared values. onStart drives the
 * flow: before an order exists it refreshes price and address, and once invokeWxPay has recorded
 * an order id it checks the payment state instead.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alrevo.medreminder.model.CouponDetail
import com.alrevo.medreminder.model.PayRepo
import com.alrevo.medreminder.model.PreWxPay
import com.alrevo.medreminder.model.PurchaseUnit
import com.alrevo.medreminder.model.ShopAddress
import com.alrevo.medreminder.model.ShopSourceType
import com.alrevo.medreminder.util.toNumberStr
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tencent.mm.opensdk.modelpay.PayReq

class ShopPlaceOrderActivity : BaseActivity() {
    /**
     * Lets the inner adapter hand this activity to Glide.
     */
    private val instance = this
    /**
     * Public and null when no coupon is chosen; refreshPrice and order placement read it, so a
     * value set here is priced on the next onStart.
     */
    var coupon: CouponDetail? = null
    /**
     * Set only by invokeWxPay; once non-null, onStart stops refreshing price and address and
     * queries payment state instead.
     */
    private var orderId: String? = null
    private var shopAddress: ShopAddress? = null
    /**
     * Null until the first enquiry answers, so the coupon screen and the pay dialog can receive
     * null.
     */
    private var totalPrice: Double? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_place_order)
        this.setSupportActionBar(findViewById<Toolbar>(R.id.shop_place_order_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initViews()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the screen, including after the WeChat client hands control
        // back.
        if (orderId != null) {
            PayRepo.fetchPayState(this, orderId!!) {
                // Any state other than 0 leaves the user on this screen, and no price or address
                // refresh runs because orderId stays set.
                if (it == 0) {
                    PaySuccessActivity.start(this)
                    finish()
                }
            }
        } else {
            refreshPrice()
            refreshAddress()
        }
    }

    private fun initViews() {
        findViewById<LinearLayout>(R.id.panel_address).setOnClickListener {
            ShopAddressActivity.start(this)
        }
        // Both address sections start hidden and only one is shown once fetchUserAddress answers.
        findViewById<LinearLayout>(R.id.section_address).visibility = View.GONE
        findViewById<LinearLayout>(R.id.section_prompt_add_address).visibility = View.GONE
        findViewById<LinearLayout>(R.id.section_coupon).setOnClickListener {
            // For example, a single unit with sku 12 passes 12; two units pass null.
            val couponSku = getCouponSku(purchaseUnits)
            ShopCouponActivity.start(this, couponSku, totalPrice)
        }
        findViewById<Button>(R.id.btn_place_order).setOnClickListener {
            showPickDialog()
        }
        findViewById<RecyclerView>(R.id.recycler_units).adapter =  PurchaseUnitListAdapter(purchaseUnits)
    }

    private fun refreshAddress() {
        PayRepo.fetchUserAddress(this) {
            if (it != null) {
                shopAddress = it
                findViewById<LinearLayout>(R.id.section_address).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.section_prompt_add_address).visibility = View.GONE
                findViewById<TextView>(R.id.txt_name).text = it.name
                findViewById<TextView>(R.id.txt_phone).text = it.phone
                findViewById<TextView>(R.id.txt_address).text = it.addressStr
            } else {
                findViewById<LinearLayout>(R.id.section_address).visibility = View.GONE
                findViewById<LinearLayout>(R.id.section_prompt_add_address).visibility = View.VISIBLE
            }
        }
    }

    private fun refreshPrice() {
        if (coupon == null) {
            findViewById<TextView>(R.id.txt_discount_prompt).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txt_discount).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.txt_discount_prompt).visibility = View.GONE
            findViewById<TextView>(R.id.txt_discount).visibility = View.VISIBLE
            // The discount is shown with a minus sign and yuan prefix, e.g. a discount of 5 reads
            // "-￥" followed by toNumberStr's output for 5.
            findViewById<TextView>(R.id.txt_discount).text = "-￥${coupon!!.discount.toNumberStr()}"
        }
        // The total is quoted by the server rather than summed here, so it accounts for the coupon
        // id, or none when the id is null.
        PayRepo.postEnquiry(this, purchaseUnits, coupon?.id, source) {
            totalPrice = it
            findViewById<TextView>(R.id.txt_total_price).text = it.toNumberStr()
        }

    }

    private fun showPickDialog() {
        val dialog = BottomSheetDialog(this)
        val content = layoutInflater.inflate(R.layout.dialog_bottom_sheet_pay, null)
        val txtPrice = content.findViewById<TextView>(R.id.txt_pay_price)
        val txtLoading = content.findViewById<TextView>(R.id.txt_loading)
        val btnDone = content.findViewById<Button>(R.id.btn_pay_done)
        // INVISIBLE rather than GONE keeps the dialog's layout from shifting when loading appears.
        txtLoading.visibility = View.INVISIBLE
        btnDone.setOnClickListener {
            txtLoading.visibility = View.VISIBLE
            // On error only the loading text is hidden so the user can tap again; on success the
            // dialog stays open while WeChat is launched.
            PayRepo.postPlaceOrder(this, purchaseUnits, coupon?.id, source, 1, errorCallback = {
                txtLoading.visibility = View.INVISIBLE
            }) {
                invokeWxPay(it.wxpay)
            }
        }

        // Shows the last quoted total; if no quote has arrived yet the text is empty.
        txtPrice.text = totalPrice?.toNumberStr()
        dialog.setContentView(content)
        dialog.show()
    }


    fun invokeWxPay(preWxPay: PreWxPay) {
        // Stored before the request is sent so that onStart polls this order when the user comes
        // back.
        orderId = preWxPay.orderId
        val request = PayReq()
        request.appId = WECHAT_APP_ID
        request.partnerId = preWxPay.partnerId
        request.prepayId = preWxPay.prepayId
        request.nonceStr = preWxPay.nonceStr
        request.timeStamp = preWxPay.timestamp
        request.sign = preWxPay.sign
        // The fixed package value the WeChat app-pay request expects.
        request.packageValue = "Sign=WXPay"
        // This only launches the WeChat client; the activity learns the outcome through the state
        // check in onStart.
        MyApplication.wxApi.sendReq(request)

    }

    // A coupon sku only applies when exactly one unit is being ordered
    private fun getCouponSku(units: List<PurchaseUnit>): Int? {
        return if (units.size != 1) {
            null
        } else {
            units.first().sku
        }
    }

    /**
     * Read-only list of the units being ordered, one row each.
     */
    private inner class PurchaseUnitListAdapter(val dataSource: List<PurchaseUnit>) : RecyclerView.Adapter<PurchaseUnitListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_place_order_unit, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = dataSource[position]
            // Rows without a picture show the placeholder, also in a recycled row.
            if (item.picture != null) {
                // Tying the load to the activity lets Glide stop it when the activity is
                // destroyed.
                Glide.with(instance).load(item.picture).into(holder.imgProduct)
            } else Glide.with(instance).load(R.drawable.placeholder_h360).into(holder.imgProduct)
            holder.txtName.text = item.name
            holder.txtUnitPrice.text = item.unitPrice.toNumberStr()
            holder.txtAmount.text = item.amountAndSpecStr
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var imgProduct: ImageView = itemView.findViewById(R.id.img_product)
            var txtName: TextView = itemView.findViewById(R.id.txt_product_name)
            var txtUnitPrice: TextView = itemView.findViewById(R.id.txt_unit_price)
            var txtAmount: TextView = itemView.findViewById(R.id.txt_amount)
        }
    }

    companion object {
        /**
         * Companion fields are shared by all instances and hold whatever the last start call set,
         * or the defaults if start was never called.
         */
        private var purchaseUnits: List<PurchaseUnit> = emptyList()
        private var source = ShopSourceType.SHOP

        /**
         * The units and source must be stored before startActivity, because onCreate reads them
         * immediately to build the list.
         */
        fun start(context: Context, units: List<PurchaseUnit>, sourceType: ShopSourceType) {
            purchaseUnits = units
            source = sourceType
            val starter = Intent(context, ShopPlaceOrderActivity::class.java)
            context.startActivity(starter)
        }
    }

}

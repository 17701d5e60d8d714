/*
 * Shows one shop product's details and lets the user add it to the cart or buy it at once. start()
 * puts the product and order source in static companion fields, and onCreate reads them to fill
 * the page, preselect a spec and load pictures from the server. Both purchase buttons open one
 * bottom sheet. Its spec and amount choices live in activity fields, so each change redraws the
 * sheet. Confirming either opens the order screen or posts the item to the cart.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alrevo.medreminder.model.CartProductRequest
import com.alrevo.medreminder.model.PayRepo
import com.alrevo.medreminder.model.PurchaseUnit
import com.alrevo.medreminder.model.ShopProduct
import com.alrevo.medreminder.model.ShopSourceType
import com.alrevo.medreminder.util.alertMessageDialog
import com.alrevo.medreminder.util.isTaobaoInstalled
import com.alrevo.medreminder.util.openTaobaoShop
import com.alrevo.medreminder.util.toNumberStr
import com.alrevo.medreminder.util.toastMessage
import com.google.android.material.bottomsheet.BottomSheetDialog

class ShopProductDetailActivity : BaseActivity() {

    /**
     * Lets the inner adapter hand the activity to Glide.with, where a bare this would mean the
     * adapter.
     */
    private val instance = this

    companion object {
        /**
         * Only start() sets this, and onCreate reads it, so the activity must be launched through
         * start(). Every instance shares it, so a later start() call replaces it for any screen
         * still open.
         */
        private lateinit var product: ShopProduct
        private var source = ShopSourceType.SHOP

        /**
         * The intent carries no extras, so the fields are written before startActivity and the new
         * activity finds its data only here.
         */
        fun start(context: Context, shopProduct: ShopProduct, sourceType: ShopSourceType) {
            product = shopProduct
            source = sourceType
            val intent = Intent(context, ShopProductDetailActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_product_detail)
        setSupportActionBar(findViewById(R.id.shop_product_detail_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Preselects the first available spec; stays null when the product has none, and then no
        // spec list is sent at checkout.
        selectSpec = product.specs?.firstOrNull { it.isAvailable }?.name
        initViews()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.txt_product_name).text = product.productName
        findViewById<TextView>(R.id.txt_product_price).text = product.price.toNumberStr()
        val txtSendOut = findViewById<TextView>(R.id.txt_send_out)
        txtSendOut.text = product.shipping.sendOutTime

        /* 联系客服 */
        findViewById<LinearLayout>(R.id.view_customer_service).setOnClickListener { CustomerServiceActivity.start(this, product) }

        /* 店铺 */
        findViewById<LinearLayout>(R.id.view_taobao_shop).setOnClickListener {
            // Does nothing when the product has no shop id; onStart also hides this view then.
            product.taobaoId?.let { openTaobaoShop(this, it) }
        }

        /* 去购物车 */
        findViewById<ImageButton>(R.id.btn_shopping_cart).setOnClickListener { ShoppingCartActivity.start(this) }

        /* 添加购物车 */
        findViewById<Button>(R.id.btn_add_to_cart).setOnClickListener { showPickDialog(false) }

        /* 立即购买 */
        findViewById<Button>(R.id.btn_direct_buy).setOnClickListener { showPickDialog(true) }

        /* 选型Dialog */
        sheetDialog = BottomSheetDialog(this)

        loadPictures()
    }

    override fun onStart() {
        super.onStart()
        // This is checked on every start rather than once, so the shop entry follows the app's
        // installed state when the user returns. It needs a non-blank id too.
        findViewById<LinearLayout>(R.id.view_taobao_shop).visibility = if (isTaobaoInstalled(this) && (!product.taobaoId.isNullOrBlank())) View.VISIBLE else View.GONE
    }

    private fun loadPictures() {
        // The first slide fills the header image and the introduction list feeds the picture
        // adapter. Disk caching is off, so images not in memory are fetched again.
        PayRepo.fetchProductDetail(this, sku = product.sku) {
            response ->
            Glide.with(this).load(response.slides.first()).
            diskCacheStrategy(DiskCacheStrategy.NONE).
            placeholder(R.drawable.placeholder_h360).
            dontAnimate().
            into(findViewById(R.id.img_product))

            findViewById<RecyclerView>(R.id.recycler_shop_product_intro).adapter = PictureListAdapter(response.introduction)
        }
    }

    private inner class PictureListAdapter(private val dataSource: List<String>) :
        RecyclerView.Adapter<PictureListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_picture, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            Glide.with(instance).load(dataSource[position]).
            diskCacheStrategy(DiskCacheStrategy.NONE).
            placeholder(R.drawable.placeholder_h360).
            dontAnimate().
            into(holder.itemPicture)
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var itemPicture: ImageView = itemView.findViewById(R.id.img_item_picture)
        }
    }


    /* 仿淘宝商品选型 */
    private lateinit var sheetDialog: BottomSheetDialog
    /**
     * Both fields outlive the sheet, so reopening it shows the last chosen spec and amount.
     */
    private var selectSpec: String? = null
    /**
     * Never below 1, because minus only decrements above 1; there is no upper bound.
     */
    private var amount = 1
    /**
     * Each call inflates a fresh view. Spec and amount clicks change the fields and call this
     * again, and setContentView swaps the new view into the same dialog.
     */
    private fun showPickDialog(isDirectBuy: Boolean) {
        // An out-of-stock product gets an alert and no sheet.
        if (!product.isAvailable) { alertMessageDialog(this, "商品缺货，正在努力补货中"); return }
        val view = layoutInflater.inflate(R.layout.dialog_bottom_sheet_shop_select, null)
        val imgSelectSpec = view.findViewById<ImageView>(R.id.img_select_spec)
        val txtSelectPrice = view.findViewById<TextView>(R.id.txt_select_price)
        val panelSelect = view.findViewById<View>(R.id.panel_select)
        val txtSelectSpec = view.findViewById<TextView>(R.id.txt_select_spec)
        val txtSpecLabel = view.findViewById<TextView>(R.id.txt_spec_label)
        val panelSpec = view.findViewById<ViewGroup>(R.id.panel_spec)
        val txtAmount = view.findViewById<TextView>(R.id.txt_amount)
        val btnMinus = view.findViewById<TextView>(R.id.txt_decrease_amount)
        val btnPlus = view.findViewById<TextView>(R.id.txt_increase_amount)
        val btnConfirm = view.findViewById<Button>(R.id.btn_confirm_select)


        //SKU
        Glide.with(this).load(product.picture).into(imgSelectSpec)
        txtSelectPrice.text = product.price.toNumberStr()
        // INVISIBLE keeps the row's space; it shows "spec, amount" only once a spec is selected.
        panelSelect.visibility = View.INVISIBLE
        if (selectSpec != null) {
            panelSelect.visibility = View.VISIBLE
            txtSelectSpec.text = "${selectSpec}，${amount}个"
        }
        //Spec
        if (!product.specs.isNullOrEmpty()) {
            for (spec in product.specs!!) {
                // The highlighted layout is matched by name, so two specs sharing a name would
                // both look selected.
                val layoutId = if (spec.name == selectSpec) R.layout.item_spec_select else R.layout.item_spec
                val specView = layoutInflater.inflate(layoutId, null)
                specView.findViewById<TextView>(R.id.txt_spec_name).text = spec.name + if (!spec.isAvailable) "(缺货)" else ""
                // Tapping an out-of-stock spec shows an alert and keeps the current selection.
                specView.setOnClickListener { if (spec.isAvailable) {
                        selectSpec = spec.name; showPickDialog(isDirectBuy)
                    } else alertMessageDialog(this, "该颜色缺货，正在努力补货中")
                }
                panelSpec.addView(specView)
            }
            txtSpecLabel.visibility = View.VISIBLE
        } else txtSpecLabel.visibility = View.GONE

        //Amount
        txtAmount.text = amount.toString()
        btnMinus.setOnClickListener { if (amount > 1) amount--; showPickDialog(isDirectBuy) }
        btnPlus.setOnClickListener { amount++; showPickDialog(isDirectBuy) }

        //Confirm(Direct Buy, Add to cart)
        btnConfirm.setOnClickListener {
            // One entry per unit: spec "A" with amount 3 gives ["A", "A", "A"]. With no spec
            // selected the list is null.
            val specs = selectSpec?.let { MutableList(amount) { _ -> it } }
            if (isDirectBuy) {
                val unit = PurchaseUnit(sku = product.sku, amount = amount, name = product.productName, unitPrice = product.price, picture = product.picture, specs = specs)
                // Direct buy skips the cart and sends one unit with the current name, price and
                // picture, plus the source.
                ShopPlaceOrderActivity.start(this, listOf(unit), source)
            } else {
                // The toast comes only from the success callback; the sheet is hidden right away
                // without waiting.
                PayRepo.postAddShoppingCart(this, CartProductRequest(product.sku, amount, specs)) {
                    toastMessage(this, "添加成功，我在购物车等你哦") }
            }
            // The same dialog object from initViews is reused by the next showPickDialog call.
            sheetDialog.hide()
        }

        sheetDialog.setContentView(view)
        sheetDialog.show()
    }
}

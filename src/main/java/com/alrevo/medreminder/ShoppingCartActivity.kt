/*
 * Shows the user's shopping cart from PayRepo as a list of rows, each one sku and spec pair, and
 * lets the user tick rows, change amounts and place an order. Server products hold a specs list
 * that repeats a spec once per item; toCartUnits splits them into rows, and toPurchaseUnitMap
 * merges rows back into one PurchaseUnit per sku for updates, price enquiries and orders. Ticks
 * live in selectState, which keeps them across refetches. Every change rebuilds the adapter; an
 * amount change posts an update and then refetches through syncShoppingCart.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alrevo.medreminder.model.CartProductRequest
import com.alrevo.medreminder.model.PayRepo
import com.alrevo.medreminder.model.PurchaseUnit
import com.alrevo.medreminder.model.ShopSourceType
import com.alrevo.medreminder.model.ShoppingCartResponse
import com.alrevo.medreminder.util.toNumberStr

class ShoppingCartActivity : BaseActivity() {
    /**
     * Lets the inner adapter hand the activity to Glide, since this inside the adapter is the
     * adapter.
     */
    private val instance = this

    /**
     * One displayed row; amount is var because the plus and minus buttons change it in place
     * before the update is posted.
     */
    data class CartUnit(
        val sku: Int,
        var amount: Int,
        val name: String,
        val unitPrice: Double,
        val picture: String?,
        val spec: String? = null
    )

    /**
     * Replaced only by syncShoppingCart with the output of toCartUnits.
     */
    private var cartUnits = listOf<CartUnit>()

    /**
     * Keyed by sku and spec, with "" for a row without spec; entries are never removed, so a tick
     * survives refetches.
     */
    private val selectState = mutableMapOf<Pair<Int, String>, Boolean>()
    /**
     * getValue throws for a missing key; toCartUnits stores a key for every row it makes, so rows
     * of cartUnits always have one.
     */
    private fun isSelect(unit: CartUnit): Boolean = selectState.getValue(Pair(unit.sku, unit.spec ?: ""))

    /**
     * Example with rows sorted blue then red: sku 7 blue amount 1 gives specs [blue]; sku 7 red
     * amount 2 merges to amount 3, specs [red, red, blue]. With selectOnly false unticked rows are
     * included too.
     */
    private fun toPurchaseUnitMap(units: List<CartUnit>, selectOnly: Boolean = true): Map<Int, PurchaseUnit> {
        val rows = if (selectOnly) units.filter { isSelect(it) } else units
        val map = mutableMapOf<Int, PurchaseUnit>()
        for (u in rows) {
            map[u.sku] = if (map.containsKey(u.sku)) {
                val mergedSpecs = map[u.sku]!!.specs
                val rowSpecs = u.spec?.let { spec ->
                    (1..u.amount).map { spec }
                }
                // If either the merged entry or this row has no spec list, the result has none,
                // while the amounts still add up.
                val specs = if (mergedSpecs != null && rowSpecs != null){
                    listOf(rowSpecs, mergedSpecs).flatten()
                }else {
                    null
                }
                // Name, price and picture come from the last row merged for this sku.
                PurchaseUnit(u.sku, map[u.sku]!!.amount + u.amount, u.name, u.unitPrice, u.picture, specs)
            }else {
                val specs = u.spec?.let { spec ->
                    (1..u.amount).map { spec }
                }
                PurchaseUnit(u.sku, u.amount, u.name, u.unitPrice, u.picture, specs)
            }
        }
        return map
    }

    /**
     * A product without specs becomes one row using its amount; otherwise one row per distinct
     * spec with its count, so specs [red, red, blue] gives red×2 and blue×1 and unit.amount is not
     * used.
     */
    private fun toCartUnits(purchaseUnits: List<PurchaseUnit>): List<CartUnit> {
        val cartUnits = mutableListOf<CartUnit>()
        for(unit in purchaseUnits){
            if (unit.specs.isNullOrEmpty()) {
                val key = Pair(unit.sku, "")
                // Sets the default tick only when absent, so the user's earlier choice is kept.
                if (selectState[key] == null) selectState[key] = true
                cartUnits.add(
                    CartUnit(
                        sku = unit.sku,
                        amount = unit.amount,
                        unit.name,
                        unit.unitPrice,
                        unit.picture,
                        null,
                    )
                )
                continue
            }

            val group = unit.specs.groupingBy { it }.eachCount()
            for (entry in group) {
                val key = Pair(unit.sku, entry.key)
                if (selectState[key] == null) selectState[key] = true
                cartUnits.add(
                    CartUnit(
                        sku = unit.sku,
                        amount = entry.value,
                        unit.name,
                        unit.unitPrice,
                        unit.picture,
                        entry.key
                    )
                )
            }

        }

        // sortedBy puts the null spec before any named spec.
        return cartUnits.sortedBy { it.spec }
    }

    companion object {
        /**
         * Opens the cart screen; it takes no arguments and loads everything on start.
         */
        fun start(
            context: Context
        ) {
            val intent = Intent(context, ShoppingCartActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shopping_cart)
        val toolBar = findViewById<Toolbar>(R.id.shopping_cart_toolbar)
        setSupportActionBar(toolBar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        // Places an order with the ticked rows only, merged per sku.
        findViewById<Button>(R.id.btn_place_order).setOnClickListener {
            ShopPlaceOrderActivity.start(this, toPurchaseUnitMap(cartUnits).values.toList(), ShopSourceType.CART )
        }
    }

    /**
     * Refetches each time the screen becomes visible, so returning from another screen shows the
     * current cart.
     */
    override fun onStart() {
        super.onStart()
        syncShoppingCart()
    }

    /**
     * Replaces the rows, rebuilds the list and asks for a new total for the ticked rows.
     */
    private fun syncShoppingCart() {
        //fetch shopping cart
        PayRepo.fetchShoppingCart(this){shoppingCartResponse: ShoppingCartResponse ->
            cartUnits = toCartUnits(shoppingCartResponse.products)
            findViewById<RecyclerView>(R.id.recycler_cart_product).adapter = CartProductListAdapter(cartUnits)
            enquiryTotalPrice()
        }
    }

    /**
     * The list is rebuilt first to show the locally changed amount; the update then sends the
     * whole sku merged over all rows, ticked or not, and a refetch follows on success. Nothing is
     * posted if the sku has no row.
     */
    private fun postUpdateShoppingCart(sku: Int) {
        findViewById<RecyclerView>(R.id.recycler_cart_product).adapter = CartProductListAdapter(cartUnits)

        val candidate = toPurchaseUnitMap(cartUnits, false)[sku] ?: return
        PayRepo.postUpdateShoppingCart(this, CartProductRequest(candidate.sku, candidate.amount, candidate.specs)) {
            //post success, fetch shopping cart
            syncShoppingCart()
        }
    }

    /**
     * Stores the tick for this row, redraws and asks for a new total; cartUnits itself is not
     * changed.
     */
    private fun handleChangeSelect(sku: Int, spec: String?, isChecked: Boolean) {
        selectState[Pair(sku, spec ?: "")] = isChecked
        findViewById<RecyclerView>(R.id.recycler_cart_product).adapter = CartProductListAdapter(cartUnits)
        enquiryTotalPrice()
    }

    /**
     * The total is quoted by the server for the ticked rows, not summed here.
     */
    private fun enquiryTotalPrice() {
        PayRepo.postEnquiry(this, toPurchaseUnitMap(cartUnits).values.toList(), null, ShopSourceType.CART) { totalPrice ->
            findViewById<TextView>(R.id.txt_total_price).text ="￥"+ totalPrice.toNumberStr()
        }
    }

    /**
     * Rebuilt as a new instance on every change rather than notified.
     */
    private inner class CartProductListAdapter(private val dataSource: List<CartUnit>) :
        RecyclerView.Adapter<CartProductListAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var imgProduct: ImageView = itemView.findViewById(R.id.img_product)
            var txtProductName: TextView = itemView.findViewById(R.id.txt_product_name)
            var txtUnitPrice: TextView = itemView.findViewById(R.id.txt_unit_price)
            var txtSpec: TextView = itemView.findViewById(R.id.txt_spec)
            var txtAmount: TextView = itemView.findViewById(R.id.txt_amount)
            var txtMinusAmount: TextView = itemView.findViewById(R.id.txt_minus_amount)
            var txtAddAmount: TextView = itemView.findViewById(R.id.txt_add_amount)
            var cbSelect: CheckBox = itemView.findViewById(R.id.cb_select)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_cart_product, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val unit = dataSource[position]
            if (unit.picture != null) {
                Glide.with(instance).load(unit.picture).into(holder.imgProduct)
            } else Glide.with(instance).load(R.drawable.placeholder_h360).into(holder.imgProduct)
            holder.txtProductName.text = unit.name
            holder.txtUnitPrice.text = "￥${unit.unitPrice.toNumberStr()}"
            holder.txtSpec.text = unit.spec
            holder.txtAmount.text = unit.amount.toString()
            //check box
            // The previous row's listener is removed before isChecked, so binding a recycled holder
            // does not fire it with this row's state.
            holder.cbSelect.setOnCheckedChangeListener(null)
            holder.cbSelect.isChecked = isSelect(unit)
            holder.cbSelect.setOnCheckedChangeListener { buttonView, isChecked ->
                handleChangeSelect(unit.sku, unit.spec, isChecked)
            }

            //btn
            holder.txtMinusAmount.setOnClickListener {
                // The minus button stops at 1, so it never takes a row to zero.
                if (unit.amount > 1) {
                    unit.amount -= 1
                    postUpdateShoppingCart(unit.sku)
                }
            }

            holder.txtAddAmount.setOnClickListener {
                // Changes the same CartUnit held in cartUnits, which postUpdateShoppingCart then
                // merges into the request.
                unit.amount += 1
                postUpdateShoppingCart(unit.sku)
            }
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }

    }


}

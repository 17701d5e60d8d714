/*
 * Shows the user's saved shipping address, or an add button when there is none, and opens the
 * editor for either case. initViews hides both the address section and the add button, so neither
 * appears before PayRepo.fetchUserAddress answers in onStart. That callback reveals exactly one of
 * them and caches the address in shopAddress. The edit link and the add button both pass that
 * cached value, null when nothing was found, to ShopAddressEditActivity.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.alrevo.medreminder.model.PayRepo
import com.alrevo.medreminder.model.ShopAddress

class ShopAddressActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ShopAddressActivity::class.java))
        }
    }

    /**
     * Last address the fetch returned; it stays null until a fetch returns one, so the add button
     * opens an empty editor.
     */
    private var shopAddress: ShopAddress? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_address)
        setSupportActionBar(findViewById(R.id.shop_address_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initViews()
    }

    override fun onStart() {
        super.onStart()
        // Fetching in onStart rather than onCreate refreshes the view again whenever the user
        // comes back from the editor.
        PayRepo.fetchUserAddress(this) {
            it?.let { address ->
                shopAddress = address
                findViewById<LinearLayout>(R.id.section_address).visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_add_address).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.txt_name).text = address.name
                findViewById<TextView>(R.id.txt_phone).text = address.phone
                findViewById<TextView>(R.id.txt_address).text = address.addressStr
            } ?: run {
                findViewById<LinearLayout>(R.id.section_address).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btn_add_address).visibility = View.VISIBLE
            }
        }
    }

    private fun initViews() {
        findViewById<LinearLayout>(R.id.section_address).visibility = View.INVISIBLE
        findViewById<Button>(R.id.btn_add_address).visibility = View.INVISIBLE

        // Tapping the shown address closes this screen.
        findViewById<LinearLayout>(R.id.section_address).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.txt_edit_address).setOnClickListener {
            ShopAddressEditActivity.start(this@ShopAddressActivity, shopAddress)
        }

        findViewById<Button>(R.id.btn_add_address).setOnClickListener {
            ShopAddressEditActivity.start(this@ShopAddressActivity, shopAddress)
        }
    }
}

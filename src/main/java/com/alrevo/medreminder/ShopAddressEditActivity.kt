/*
 * Lets the user enter or change a shipping address and submits it through PayRepo.postUserAddress.
 * The address to prefill travels through the companion's shopAddress, which start() sets just
 * before launching. A launch that skips start() therefore sees whatever was stored last. On save,
 * the inputs are checked in order: name non-empty, then phone passing isPhoneNumber, then address
 * non-empty. Only the first failure is shown in an alert. A valid entry shows a progress dialog
 * while the post runs.
 */
package com.alrevo.medreminder

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.alrevo.medreminder.model.PayRepo
import com.alrevo.medreminder.model.ShopAddress
import com.alrevo.medreminder.util.alertMessageDialog
import com.alrevo.medreminder.util.isPhoneNumber
import kotlin.collections.listOf

class ShopAddressEditActivity : BaseActivity() {
    companion object {
        // Address to prefill, handed over by start()
        var shopAddress: ShopAddress? = null

        fun start(context: Context, shopAddress: ShopAddress?) {
            ShopAddressEditActivity.shopAddress = shopAddress
            context.startActivity(Intent(context, ShopAddressEditActivity::class.java))
        }
    }

    val instance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_address_edit)
        setSupportActionBar(findViewById(R.id.shop_address_edit_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initViews()
    }

    private fun initViews() {
        // Without a handed-over address, the fields keep what the layout gives them.
        shopAddress?.let {
            findViewById<EditText>(R.id.edit_name).setText(it.name)
            findViewById<EditText>(R.id.edit_phone).setText(it.phone)
            findViewById<EditText>(R.id.edit_address).setText(it.addressStr)
        }

        findViewById<Button>(R.id.btn_save_address).setOnClickListener {
            val name = findViewById<EditText>(R.id.edit_name).text.toString()
            val phone = findViewById<EditText>(R.id.edit_phone).text.toString()
            val address = findViewById<EditText>(R.id.edit_address).text.toString()
            // An entry with an empty name and a bad phone reports only the name, because the
            // checks stop at the first failure.
            if (name.isEmpty()) {
                alertMessageDialog(instance, "请填写收货人")
            } else if (!isPhoneNumber(phone)) {
                alertMessageDialog(instance, "请检查手机号")
            } else if (address.isEmpty()) {
                alertMessageDialog(instance, "请填写详细地址")
            } else {
                // The typed address goes in as the fourth argument; the third is a one-element
                // list holding an empty string.
                val shopAddress = ShopAddress(name, phone, listOf(""), address)
                val dialog = ProgressDialog.show(this, "", "请稍等")
                // The first callback only closes the dialog and leaves the form open for another
                // try. The trailing callback also finishes the activity, returning to whatever
                // screen launched it.
                PayRepo.postUserAddress(instance, shopAddress, {
                    dialog.dismiss()
                }) {
                    dialog.dismiss()
                    instance.finish()
                }
            }
        }
    }
}

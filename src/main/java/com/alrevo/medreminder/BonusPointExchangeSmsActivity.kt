/*
 * Shows one point-for-SMS exchange item and posts the exchange through BonusPointRepo once the
 * user confirms it in a custom dialog. The item is handed over through a companion-object field,
 * not the Intent, so start() must assign it before onCreate reads it. initViews fills the labels
 * from that item and wires the button. handleExchangeSms builds the dialog text, and
 * showConfirmDialog runs the exchange only from its confirm button.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.alrevo.medreminder.model.BonusPointRepo
import com.alrevo.medreminder.model.PointExchangeSms

class BonusPointExchangeSmsActivity : BaseActivity() {
    companion object {
        // Set by start() before the activity is launched
        private var exchangeSms = PointExchangeSms.SMS_10

        fun start(context: Context, pointExchangeSms: PointExchangeSms) {
            // Assigned before startActivity so that initViews, which onCreate runs, reads this
            // item and not the previous one.
            exchangeSms = pointExchangeSms
            context.startActivity(Intent(context, BonusPointExchangeSmsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bonus_point_exchange_sms)
        val toolbar = findViewById<Toolbar>(R.id.bonus_point_exchange_sms_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViews()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.txt_item_name).text = exchangeSms.desp
        findViewById<TextView>(R.id.txt_sms_amount).text = "${exchangeSms.amount}条"
        findViewById<TextView>(R.id.txt_sms_point).text = "${exchangeSms.point}积分"
        findViewById<Button>(R.id.btn_exchange).setOnClickListener { handleExchangeSms() }
    }

    private fun handleExchangeSms() {
        // The point cost is wrapped in a font tag so that it shows in red inside the sentence of
        // the dialog title.
        val spanned = Html.fromHtml(
            "使用<font color=\"#FA4B4B\">${exchangeSms.point}积分</font>兑换全网通免费短信${exchangeSms.amount}条"
        )
        showConfirmDialog(spanned) {
            // Only the item's spec goes to the repo. The callback opens the success screen and
            // finishes this one, so back skips the item page.
            BonusPointRepo.postPointExchangeSms(this, exchangeSms.spec) {
                ExchangeSmsSuccessActivity.start(this)
                finish()
            }
        }
    }

    private fun showConfirmDialog(title: CharSequence, onConfirm: () -> Unit) {
        // The dialog is created first so the button listeners below can close over it. The view is
        // inflated without a parent because setView attaches it.
        val dialog = AlertDialog.Builder(this).create()
        val view = layoutInflater.inflate(R.layout.dialog_confirm, null)
        val titleTextView = view.findViewById<TextView>(R.id.txt_dialog_title)
        val cancelButton = view.findViewById<Button>(R.id.btn_dialog_confirm_cancel)
        val confirmButton = view.findViewById<Button>(R.id.btn_dialog_confirm_do)

        titleTextView.text = title

        // Cancel only dismisses. Confirm runs onConfirm and then dismisses, so this is the only
        // path that posts the exchange.
        cancelButton.setOnClickListener { dialog.dismiss() }
        confirmButton.setOnClickListener {
            onConfirm()
            dialog.dismiss()
        }

        dialog.setView(view)
        dialog.show()
    }
}

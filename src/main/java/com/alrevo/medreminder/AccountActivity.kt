/*
 * Account screen with one row. After the user confirms in a dialog, the row asks Repo to post a
 * write-off for the stored user id. In Repo's callback the screen finishes and posts a LogOutEvent
 * on the default EventBus.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.util.alertConfirmDialog
import org.greenrobot.eventbus.EventBus

class AccountActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        setSupportActionBar(findViewById(R.id.pay_account_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.initViews()
    }

    private fun initViews() {
        // The user id is read once, when the views are built, so the click uses the value stored
        // at that moment; the second value of the pair is ignored.
        val (userId, _) = Persistence.getUserInfo(this)
        findViewById<LinearLayout>(R.id.row_write_off).setOnClickListener {
            alertConfirmDialog(this, "您确定要将账号永久注销吗？", confirmCallback = {
                Repo.postWriteOff(this, userId) {
                    finish()
                    EventBus.getDefault().post(LogOutEvent())
                }
            })


        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AccountActivity::class.java))
        }
    }
}

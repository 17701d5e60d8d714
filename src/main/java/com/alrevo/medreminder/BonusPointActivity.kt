/*
 * Shows the user's bonus point balance and their progress on two groups of tasks, daily and
 * one-time, with a button per task that opens the screen where that task can be done. onStart
 * starts two fetches from BonusPointRepo. Each callback stores its result in a field and calls
 * refreshViews. refreshViews keeps the page hidden until both the balance and a non-empty daily
 * list are present, so the two results may come back in either order. Buttons that lead to a tab
 * of the main screen post a MainSwitchTabEvent on EventBus and then finish this activity.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.alrevo.medreminder.model.BonusPointRepo
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.model.BonusPointTaskSummary
import org.greenrobot.eventbus.EventBus

class BonusPointActivity : BaseActivity() {

    /**
     * Null means the balance has not arrived yet, and refreshViews treats that as "not ready".
     */
    private var pointBalance: Int? = null

    /**
     * The position in this list decides which layout row shows an entry: index 0 fills the
     * txt_daily_1 row and index 6 fills the txt_daily_7 row.
     */
    private var dailyTaskSummary: List<BonusPointTaskSummary> = emptyList()

    private var onceTaskSummary: List<BonusPointTaskSummary> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bonus_point)
        setSupportActionBar(findViewById<Toolbar>(R.id.bonus_point_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initViews()
    }

    /**
     * Both fetches run in onStart rather than onCreate, so the balance and task progress load
     * again each time the screen becomes visible, for example after coming back from the exchange
     * screen.
     */
    override fun onStart() {
        super.onStart()
        BonusPointRepo.fetchPointBalance(this) {
            pointBalance = it
            refreshViews()
        }
        BonusPointRepo.fetchPointSummary(this) {
            dailyTaskSummary = it.daily
            onceTaskSummary = it.once
            refreshViews()
        }
    }

    private fun initViews() {
        // The page stays hidden until refreshViews has data, so the user does not see placeholder
        // rows. INVISIBLE keeps the page's layout space, unlike GONE.
        findViewById<FrameLayout>(R.id.page).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.panel_point_history).setOnClickListener {
            BonusPointDetailActivity.start(this)
        }
        findViewById<LinearLayout>(R.id.panel_point_exchange).setOnClickListener {
            BonusPointExchangeActivity.start(this)
        }
        // The tab numbers are the main screen's own (0 today, 1 calendar, 3 articles), not its
        // menu order.
        findViewById<Button>(R.id.btn_daily_2_do).setOnClickListener {
            finishAndSwitchMainTab(0)
        }
        findViewById<Button>(R.id.btn_daily_3_do).setOnClickListener {
            finishAndSwitchMainTab(1)
        }
        findViewById<Button>(R.id.btn_daily_4_do).setOnClickListener {
            finishAndSwitchMainTab(3)
        }
        // This button and btn_once_1_do only close this screen, which returns the user to whatever
        // screen opened it.
        findViewById<Button>(R.id.btn_daily_5_do).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_daily_6_do).setOnClickListener {
            FeedbackActivity.start(this, Persistence.getUserId(this))
        }
        findViewById<Button>(R.id.btn_daily_7_do).setOnClickListener {
            RecommendActivity.start(this)
        }
        findViewById<Button>(R.id.btn_once_1_do).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_once_2_do).setOnClickListener{
            SysNotificationActivity.start(this)
        }
        findViewById<Button>(R.id.btn_once_3_do).setOnClickListener {
            finishAndSwitchMainTab(0)
        }
        findViewById<Button>(R.id.btn_once_4_do).setOnClickListener {
            UserProfileActivity.start(this)
        }
    }

    private fun refreshViews() {
        // The gate makes the first callback a no-op. For example, if the balance 120 arrives first
        // while the summary list is still empty, this returns; the summary callback then calls
        // again, and now both values are set. A daily list that arrives empty keeps the page
        // hidden.
        if (pointBalance == null || dailyTaskSummary.isEmpty()) return

        findViewById<FrameLayout>(R.id.page).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txt_point_balance).text = pointBalance.toString()

        // getOrNull leaves a row untouched when the list is shorter than seven. Entries past index
        // 6 are never shown.
        dailyTaskSummary.getOrNull(0)?.let {
            val desp = findViewById<TextView>(R.id.txt_daily_1)
            val btnDo = findViewById<Button>(R.id.btn_daily_1_do)
            val txtDone = findViewById<TextView>(R.id.txt_daily_1_done)
            refreshTaskSummary(it, desp, btnDo, txtDone)
        }
        dailyTaskSummary.getOrNull(1)?.let {
            val desp = findViewById<TextView>(R.id.txt_daily_2)
            val btnDo = findViewById<Button>(R.id.btn_daily_2_do)
            val txtDone = findViewById<TextView>(R.id.txt_daily_2_done)
            refreshTaskSummary(it, desp, btnDo, txtDone)
        }
        dailyTaskSummary.getOrNull(2)?.let {
            val desp = findViewById<TextView>(R.id.txt_daily_3)
            val btnDo = findViewById<Button>(R.id.btn_daily_3_do)
            val txtDone = findViewById<TextView>(R.id.txt_daily_3_done)
            refreshTaskSummary(it, desp, btnDo, txtDone)
        }
        dailyTaskSummary.getOrNull(3)?.let {
            val desp = findViewById<TextView>(R.id.txt_daily_4)
            val btnDo = findViewById<Button>(R.id.btn_daily_4_do)
            val txtDone = findViewById<TextView>(R.id.txt_daily_4_done)
            refreshTaskSummary(it, desp, btnDo, txtDone)
        }
        dailyTaskSummary.getOrNull(4)?.let {
            val desp = findViewById<TextView>(R.id.txt_daily_5)
            val btnDo = findViewById<Button>(R.id.btn_daily_5_do)
            val txtDone = findViewById<TextView>(R.id.txt_daily_5_done)
            refreshTaskSummary(it, desp, btnDo, txtDone)
        }
        dailyTaskSummary.getOrNull(5)?.let {
            val desp = findViewById<TextView>(R.id.txt_daily_6)
            val btnDo = findViewById<Button>(R.id.btn_daily_6_do)
            val txtDone = findViewById<TextView>(R.id.txt_daily_6_done)
            refreshTaskSummary(it, desp, btnDo, txtDone)
        }
        dailyTaskSummary.getOrNull(6)?.let {
            val desp = findViewById<TextView>(R.id.txt_daily_7)
            val btnDo = findViewById<Button>(R.id.btn_daily_7_do)
            val txtDone = findViewById<TextView>(R.id.txt_daily_7_done)
            refreshTaskSummary(it, desp, btnDo, txtDone)
        }

        // One-time tasks fill four fixed rows in the same way: index 0 goes to the txt_once_1 row,
        // and any entries past index 3 are ignored.
        onceTaskSummary.getOrNull(0)?.let {
            val desp = findViewById<TextView>(R.id.txt_once_1)
            val btnDo = findViewById<Button>(R.id.btn_once_1_do)
            val txtDone = findViewById<TextView>(R.id.txt_once_1_done)
            refreshTaskSummary(it, desp, btnDo, txtDone)
        }
        onceTaskSummary.getOrNull(1)?.let {
            val desp = findViewById<TextView>(R.id.txt_once_2)
            val btnDo = findViewById<Button>(R.id.btn_once_2_do)
            val txtDone = findViewById<TextView>(R.id.txt_once_2_done)
            refreshTaskSummary(it, desp, btnDo, txtDone)
        }
        onceTaskSummary.getOrNull(2)?.let {
            val desp = findViewById<TextView>(R.id.txt_once_3)
            val btnDo = findViewById<Button>(R.id.btn_once_3_do)
            val txtDone = findViewById<TextView>(R.id.txt_once_3_done)
            refreshTaskSummary(it, desp, btnDo, txtDone)
        }
        onceTaskSummary.getOrNull(3)?.let {
            val desp = findViewById<TextView>(R.id.txt_once_4)
            val btnDo = findViewById<Button>(R.id.btn_once_4_do)
            val txtDone = findViewById<TextView>(R.id.txt_once_4_done)
            refreshTaskSummary(it, desp, btnDo, txtDone)
        }
    }

    /**
     * Writes one row's text and switches between the action button and the done label. Example:
     * with point 10, total 30 and got 20, got is below total, so the button shows. With got 30,
     * the done label shows instead.
     */
    private fun refreshTaskSummary(summary: BonusPointTaskSummary, desp: TextView, btnDo: Button, txtDone: TextView) {
        val got = summary.got
        val total = summary.total
        // The text shows the points per completion, the total that can be earned and the amount
        // earned so far.
        desp.text = "${summary.point}分/共${total}分，已得${got}分"
        if (got < total) {
            btnDo.visibility = View.VISIBLE
            txtDone.visibility = View.GONE
        } else {
            btnDo.visibility = View.GONE
            txtDone.visibility = View.VISIBLE
        }
    }

    /**
     * The tab number travels only inside the event, so whichever screen subscribes to
     * MainSwitchTabEvent decides what it means. This activity posts the event and then closes.
     */
    private fun finishAndSwitchMainTab(tab: Int) {
        EventBus.getDefault().post(MainSwitchTabEvent(tab))
        finish()
    }

    companion object {
        /**
         * No intent extras are needed, because the screen loads all of its data itself in onStart.
         */
        fun start(context: Context) {
            val intent = Intent(context, BonusPointActivity::class.java)
            context.startActivity(intent)
        }
    }
}

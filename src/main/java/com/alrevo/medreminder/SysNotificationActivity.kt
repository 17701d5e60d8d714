/*
 * Shows the system messages and marks them read. onCreate sets up the toolbar and an empty list.
 * Each onStart fetches the messages again. The fetch callback then fills the list, sets the stored
 * unread count to zero and reports the unread ids back through PushRepo. Rows that carry a URL
 * open it in WebviewActivity.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.model.PushRepo
import com.alrevo.medreminder.model.SystemMessage
import com.alrevo.medreminder.util.extractDateAndTime
import kotlinx.android.synthetic.main.activity_sys_notification.*

class SysNotificationActivity : BaseActivity() {


    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SysNotificationActivity::class.java))
        }
    }

    // Holds the last fetched messages. It starts empty, so the adapter set in onCreate shows no
    // rows until the first fetch returns.
    private var sysNotifications: List<SystemMessage> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sys_notification)
        setSupportActionBar(sysmsg_toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Attaches an adapter at once. The list is then in place before any data arrives.
        recycler_system_message.adapter = SysMsgAdapter(sysNotifications)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so coming back to this screen fetches again. In the post below,
        // `isRead != true` counts a null flag as unread. For example, flags true, null and false
        // send two ids.
        PushRepo.fetchSystemMessages(this) {
            sysNotifications = it
            // A new adapter replaces the old one, so the list shows the fresh data.
            recycler_system_message.adapter = SysMsgAdapter(sysNotifications)
            // 重置未读计数
            Persistence.saveUnreadSysMsgCount(this, 0)
            // 将所有未读的系统通知设置为已读
            PushRepo.postReadSystemMessages(this, sysNotifications.filter { it.isRead != true }.map { it.id })
        }
    }

    private inner class SysMsgAdapter(private val dataSource: List<SystemMessage>) :
        RecyclerView.Adapter<SysMsgAdapter.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var itemSysMsg: LinearLayout = itemView.findViewById(R.id.item_sys_msg)
            var timeLabel: TextView = itemView.findViewById(R.id.txt_datetime)
            var title: TextView = itemView.findViewById(R.id.txt_title)
            var content: TextView = itemView.findViewById(R.id.txt_content)
            var arrow: LinearLayout = itemView.findViewById(R.id.arrow)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sys_notification, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val msg = dataSource[position]
            // extractDateAndTime returns a pair, and its two parts are shown joined by a space.
            val (date, time) = extractDateAndTime(msg.createTime)
            holder.timeLabel.text = "$date $time"
            holder.title.text = msg.title
            holder.content.text = msg.content
            // Copying the URL into a local val lets the null check below carry into the click
            // lambda.
            val url = msg.url
            // Both branches set the click listener and the arrow visibility. Holders are reused,
            // so a row without a URL would otherwise keep the arrow and click target of an earlier
            // message.
            if (!url.isNullOrBlank()) {
                holder.arrow.visibility = View.VISIBLE
                holder.itemSysMsg.setOnClickListener {
                    WebviewActivity.start(this@SysNotificationActivity, url)
                }
            } else {
                holder.itemSysMsg.setOnClickListener(null)
                holder.arrow.visibility = View.GONE
            }
        }

        override fun getItemCount() = dataSource.size
    }

}

/*
 * Shows today's medication reminders with their taken or pending status, a second list of other
 * records, and the pill box's online state. onStart registers on EventBus and posts
 * RefreshTodayEvent, and the data comes back as a ReminderAndRecordEvent. That event rebuilds both
 * adapters and then fetches the bound box, which updates the box sections and the Wi-Fi flag. BLE
 * events change the flags that refreshBoxState reads. Row buttons do not change data themselves:
 * they post AddRecordEvent, DeleteRecordEvent or EditReminderEvent for a subscriber to handle.
 */
package com.alrevo.medreminder.fragment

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
import com.alrevo.medreminder.AddRecordEvent
import com.alrevo.medreminder.BleConnectionUIEvent
import com.alrevo.medreminder.BleReceiveBatteryEvent
import com.alrevo.medreminder.ClinicDeviceActivity
import com.alrevo.medreminder.ConnectionState
import com.alrevo.medreminder.DeleteRecordEvent
import com.alrevo.medreminder.DeviceActivity
import com.alrevo.medreminder.EditReminderEvent
import com.alrevo.medreminder.R
import com.alrevo.medreminder.RefreshTodayEvent
import com.alrevo.medreminder.ReminderAndRecordEvent
import com.alrevo.medreminder.ShowRefreshIndicatorEvent
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.model.PushRepo
import com.alrevo.medreminder.model.Record
import com.alrevo.medreminder.model.ReminderAndRecordResponse
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.model.Therapy

import kotlinx.android.synthetic.main.fragment_reminder_and_record.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class ReminderAndRecordFragment : BaseFragment() {

    /**
     * Holds the fragment itself. Inside the inner adapters, `this` means the adapter, so
     * Glide.with uses this field to get the fragment.
     */
    private var instance = this
    /**
     * Only BLE connection events change this flag. Both flags start false and are only drawn when
     * refreshBoxState runs, so until then the text stays at the loading placeholder set in
     * initViews.
     */
    private var isBoxBleConnected = false      //是否蓝牙连接了
    private var isBoxWifiOnline = false        //是否联网了

    /**
     * Both lists are empty until the first ReminderAndRecordEvent, and each later event replaces
     * them whole.
     */
    private var reminderAndRecordList = listOf<ReminderAndRecordResponse>()
    private var otherRecordList = listOf<Record>()
    /**
     * Assigned in initViews, which runs from onActivityCreated. hideNotificationBadge in onStart
     * reads it, so it needs onActivityCreated to have run first.
     */
    private lateinit var badge: Badge

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reminder_and_record, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The synthetic view properties only resolve once onCreateView has inflated the layout, so
        // view setup is done here.
        initViews()
    }

    private fun initViews() {
        // Pull-to-refresh posts the same request as onStart. The spinner is cleared only when a
        // ReminderAndRecordEvent arrives.
        swipe_reminder_and_record.setOnRefreshListener { requestRemindAndRecord() }
        //未读消息图标
        badge = QBadgeView(context).bindTarget(img_notification)
        // The unread-message fetch runs once per view creation, not on every start.
        showNotificationBadge()
        btn_add_box.setOnClickListener { DeviceActivity.start(activity!!) }
        section_box.setOnClickListener { ClinicDeviceActivity.start(activity!!) }
        // This placeholder stays until refreshBoxState runs after a BLE event or a box fetch.
        txt_connection_state.text = "加载中..."
        img_battery_dying.visibility = View.GONE
        btn_clinic_report.visibility = View.GONE
        btn_clinic_consult.visibility = View.GONE
    }

    private fun refreshViews() {
        // A blank boxId means no box is bound, and then only the add button shows. INVISIBLE keeps
        // the button's layout space, while GONE on the section removes it.
        val (_, boxId) = Persistence.getUserAndBox(activity!!)
        if (boxId.isNotBlank()) {
            btn_add_box.visibility = View.INVISIBLE
            section_box_and_clinic.visibility = View.VISIBLE
        } else {
            btn_add_box.visibility = View.VISIBLE
            section_box_and_clinic.visibility = View.GONE
        }

        val clinicProjectId = Persistence.getClinicProjectId(activity!!)
        // The clinic section shows only when a non-blank project id is stored. A null id counts as
        // blank.
        if (clinicProjectId.isNullOrBlank()) {
            section_clinic.visibility = View.GONE
        } else {
            section_clinic.visibility = View.VISIBLE
        }
    }

    //药盒连接状态：蓝牙优先，其次联网
    private fun refreshBoxState() {
        // For example, BLE connected with Wi-Fi offline gives the Bluetooth icon and the online
        // text. Both false gives the disconnected icon and the offline text.
        val imgResStatus = when {
            isBoxBleConnected -> R.drawable.ic_bluetooth_connected
            isBoxWifiOnline -> R.drawable.ic_wifi_connected
            else -> R.drawable.ic_wifi_disconnected
        }
        img_connection_state.setImageResource(imgResStatus)
        txt_connection_state.text = if (isBoxWifiOnline || isBoxBleConnected) "当前药盒在线" else "当前药盒不在线"
    }

    private fun fetchBoxDetail() {
        // A null boxId is stored as an empty string, which refreshViews then treats as no box. A
        // null isOnline counts as offline. The id is saved before refreshViews so the visibility
        // reflects the new value.
        Repo.fetchBindBox(activity!!) { body ->
            Persistence.updateBoxId(activity!!, body.boxId ?: "")

            isBoxWifiOnline = body.isOnline ?: false

            refreshViews()
            refreshBoxState()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering before the request is posted lets this fragment receive the reply. onStop
        // unregisters, so no events reach the views while the fragment is stopped.
        EventBus.getDefault().register(this)
        requestRemindAndRecord()
        // Reads the count last saved by showNotificationBadge. This only hides the badge when the
        // count is zero and never shows it.
        hideNotificationBadge()
        refreshViews()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    private fun showNotificationBadge() {
        PushRepo.fetchSystemMessages(activity!!) { sysMsgs ->
            Persistence.saveUnreadSysMsgCount(activity!!, sysMsgs.filter { !it.isRead }.size)
            if (Persistence.getUnreadSysMsgCount(activity!!) > 0) {
                badge.setBadgeText("")   //设置文字
                badge.setShowShadow(false)  //是否显示阴影
                badge.setGravityOffset(8f, 10f, true)
                badge.setBadgePadding(3f, true)
                // The drag listener only prints the drag state.
                badge.setOnDragStateChangedListener { dragState, badge, targetView ->
                    println(dragState)
                }
            }
        }
    }

    private fun hideNotificationBadge() {
        if (Persistence.getUnreadSysMsgCount(activity!!) == 0) {
            badge.hide(true)
        }
    }

    private fun requestRemindAndRecord() {
        // The fragment loads no data itself. It only requests a refresh through the bus.
        EventBus.getDefault().post(RefreshTodayEvent())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBleConnectionUIChange(event: BleConnectionUIEvent) {
        // Other states leave the flag unchanged, but the box state is still redrawn.
        when (event.state) {
            ConnectionState.STATE_CONNECTED -> isBoxBleConnected = true
            ConnectionState.STATE_DISCONNECTED -> isBoxBleConnected = false
            else -> {
            }
        }
        refreshBoxState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBleBatteryChange(event: BleReceiveBatteryEvent) {
        // A battery value below 2 shows the low-battery icon. Only initViews sets it back to GONE.
        if (event.battery < 2) {
            img_battery_dying.visibility = View.VISIBLE
        }
    }

    /**
     * With no threadMode given, EventBus delivers this on the thread that posted the event.
     */
    @Subscribe
    fun handleShowRefreshIndicatorEvent(event: ShowRefreshIndicatorEvent) {
        swipe_reminder_and_record.isRefreshing = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleRemindAndRecordEvent(event: ReminderAndRecordEvent) {
        // New adapters are built on every event instead of updating the existing ones.
        reminderAndRecordList = event.reminderAndRecordList
        otherRecordList = event.otherRecordList
        swipe_reminder_and_record.isRefreshing = false
        recycler_reminder_and_record.adapter = ReminderAndRecordAdapter(reminderAndRecordList)
        recycler_record_other.adapter = RecordOtherAdapter(otherRecordList)
        if (reminderAndRecordList.isNotEmpty()) {
            placeholder_reminder.visibility = View.GONE
        } else {
            placeholder_reminder.visibility = View.VISIBLE
        }
        // Every data refresh also refetches the bound box detail.
        fetchBoxDetail()
    }

    /**
     * Builds one row per reminder. A row with a record shows the taken status and a delete button.
     * A row without one shows how many days remain until the next dose.
     */
    private inner class ReminderAndRecordAdapter(private val dataSource: List<ReminderAndRecordResponse>) :
        RecyclerView.Adapter<ReminderAndRecordAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val panelReminderAction: LinearLayout = itemView.findViewById(R.id.panel_reminder_action)
            val timeLabel: TextView = itemView.findViewById(R.id.txt_reminder_time)
            val statusLabel: TextView = itemView.findViewById(R.id.txt_today_status)
            val takeBtn: Button = itemView.findViewById(R.id.btn_take)
            val deleteBtn: ImageButton = itemView.findViewById(R.id.btn_delete_record)
            val therapyRecycler: RecyclerView = itemView.findViewById(R.id.recycler_therapy)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reminder, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = dataSource[position]
            holder.timeLabel.text = item.time
            // The row position is passed as reminderIndex, so tapping any therapy inside the row
            // edits the reminder at this list position.
            holder.therapyRecycler.adapter = TherapyListAdapter(item.therapy, position)
            if (item.record != null) {
                holder.panelReminderAction.visibility = View.GONE
                holder.deleteBtn.visibility = View.VISIBLE
                // narrative destructures into display text and text color.
                val (text, color) = item.record!!.narrative
                // Every branch sets the visibility of both the action panel and the delete button,
                // so a recycled row does not keep the previous row's layout.
                holder.statusLabel.text = "今日$text"
                holder.statusLabel.setTextColor(color)
                holder.deleteBtn.setOnClickListener {
                    EventBus.getDefault().post(DeleteRecordEvent(item.record!!))
                }
            } else {
                holder.deleteBtn.visibility = View.GONE
                // next is the number of days until the next dose. 0 shows the pending state with a
                // take button, 1 and 2 have fixed texts, and any other value is formatted: next =
                // 5 gives "5天后服药".
                when (item.next) {
                    0 -> {
                        holder.statusLabel.text = "今日待服药"
                        holder.panelReminderAction.visibility = View.VISIBLE
                        holder.takeBtn.setOnClickListener {
                            // The take button posts the reminder's ordinal, not its list position.
                            EventBus.getDefault().post(AddRecordEvent(item.ordinal))
                        }
                    }
                    1 -> {
                        holder.statusLabel.text = "明日服药"
                        holder.panelReminderAction.visibility = View.GONE
                    }
                    2 -> {
                        holder.statusLabel.text = "后天服药"
                        holder.panelReminderAction.visibility = View.GONE
                    }
                    else -> {
                        holder.statusLabel.text = "${item.next}天后服药"
                        holder.panelReminderAction.visibility = View.GONE
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }
    }

    /**
     * Builds one row per entry of otherRecordList. Each row has a status, a time and a delete
     * button.
     */
    private inner class RecordOtherAdapter(private val dataSource: List<Record>) :
        RecyclerView.Adapter<RecordOtherAdapter.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var statusLabel: TextView = itemView.findViewById(R.id.txt_today_status_other)
            var timeLabel: TextView = itemView.findViewById(R.id.txt_record_time_other)
            var deleteBtn: ImageButton = itemView.findViewById(R.id.btn_delete_record_other)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_record_other, parent, false
            )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val record = dataSource[position]
            // Only the first component, the text, is used here. The color from narrative is
            // ignored in this list.
            val (narrative) = record.narrative
            holder.statusLabel.text = "今日$narrative"
            holder.timeLabel.text = record.time
            holder.deleteBtn.setOnClickListener {
                EventBus.getDefault().post(DeleteRecordEvent(record))
            }
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }
    }

    /**
     * Lists the therapies of one reminder row. reminderIndex is the outer adapter's position, not
     * a position in this list.
     */
    private inner class TherapyListAdapter(private val dataSource: List<Therapy>, val reminderIndex: Int) :
        RecyclerView.Adapter<TherapyListAdapter.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val medicineLabel: TextView = itemView.findViewById(R.id.txt_reminder_medicine)
            val doseLabel: TextView = itemView.findViewById(R.id.txt_reminder_dose)
            val medicineImg: ImageView = itemView.findViewById(R.id.img_medicine)
            val panelTherapy: LinearLayout = itemView.findViewById(R.id.panel_therapy)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_reminder_therapy, parent, false
            )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = dataSource[position]
            holder.medicineLabel.text = item.medicine
            holder.doseLabel.text = item.doseAndUnitStr
            // The image is loaded only when photo is non-null and non-blank.
            item.photo?.let { photo ->
                if (photo.isNotBlank()) {
                    // Passing the fragment to Glide.with ties the image request to the fragment's
                    // lifecycle.
                    Glide.with(instance).load(photo).into(holder.medicineImg)
                }
            }

            holder.panelTherapy.setOnClickListener {
                // Tapping any therapy in the row posts the same index: the index of the reminder
                // that contains it.
                EventBus.getDefault().post(EditReminderEvent(reminderIndex))
            }
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }
    }
}

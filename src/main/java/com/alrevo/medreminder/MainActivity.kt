/*
 * Runs the main screen after login, hosting five tab fragments and acting as the central EventBus
 * subscriber that turns user and box events into repository calls. onCreate sends users who are
 * not logged in to LoginActivity, restores or creates the fragments, registers for events and
 * binds BleService. Once the service connects, initBleAndConnect links to the stored box MAC.
 * Reminder and record events call Repo, and their success callbacks call fetchToday, which caches
 * the lists and version and posts them to the fragments. Reminder changes then start a delayed
 * timer that sends the cached list to the box, so fetchToday should finish before the timer fires.
 */
package com.alrevo.medreminder

import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.alrevo.medreminder.fragment.CalendarFragment
import com.alrevo.medreminder.fragment.EducationFragment
import com.alrevo.medreminder.fragment.ReminderAndRecordFragment
import com.alrevo.medreminder.fragment.ShopFragment
import com.alrevo.medreminder.fragment.UserFragment
import com.alrevo.medreminder.model.AppEvent
import com.alrevo.medreminder.model.BonusPointRepo
import com.alrevo.medreminder.model.ClinicProjectBrief
import com.alrevo.medreminder.model.ClinicRepo
import com.alrevo.medreminder.model.EventRepo
import com.alrevo.medreminder.model.EventRequest
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.model.PushRepo
import com.alrevo.medreminder.model.Record
import com.alrevo.medreminder.model.ReminderAndRecordResponse
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.model.UserPhoneRequest
import com.alrevo.medreminder.push.UniPush
import com.alrevo.medreminder.util.DeviceInfo
import com.alrevo.medreminder.util.SyncToBoxCountDownTimer
import com.alrevo.medreminder.util.alertMessageDialog
import com.alrevo.medreminder.util.checkPermission
import com.alrevo.medreminder.util.createRemindMedicineChannel
import com.alrevo.medreminder.util.createSystemMessageChannel
import com.alrevo.medreminder.util.requestPermission
import com.alrevo.medreminder.util.toastMessage
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    private lateinit var reminderAndRecordFragment: ReminderAndRecordFragment
    private lateinit var calendarFragment: CalendarFragment
    private lateinit var educationFragment: EducationFragment
    private lateinit var userFragment: UserFragment
    private lateinit var shopFragment: ShopFragment
    /**
     * Filled from storage by checkLoginStatus. An empty userId means no logged-in user, and its
     * first character picks the analytics sign-in type in onStart.
     */
    private var userId = ""
    private var boxId = ""
    private var pushToken = ""
    private var pushType = ""
    /**
     * Index of the selected bottom tab, kept so onStart can reselect it. The numbering does not
     * follow the order of the navigation handlers: shop is 2 and article is 3.
     */
    private var tab = 0
    /**
     * Holds the activity itself and is used as the Context inside repository callbacks.
     */
    private var instance: MainActivity = this
    private lateinit var progressDialog: ProgressDialog

    /**
     * These tags are used both to add the fragments and to find the copies the FragmentManager
     * restores after recreation, so each tag must stay unique and match its fragment type.
     */
    private val reminderAndRecordFragmentTag = "reminder"
    private val calendarFragmentTag = "calendar"
    private val articleFragmentTag = "article"
    private val userFragmentTag = "user"
    private val shopFragmentTag = "shop"

    /**
     * Last reminders, other records and reminder version from a successful fetchToday. The version
     * stays null until the first success and is passed as-is to the box.
     */
    private var reminderAndRecordList = listOf<ReminderAndRecordResponse>()
    private var otherRecordList = listOf<Record>()
    private var remindersVersion: Int? = null
    private var bleService: BleService? = null
    // 同步到药盒延迟倒计时定时器
    private var syncToBoxCountDownTimer: SyncToBoxCountDownTimer? = null

    /**
     * Binding completes asynchronously, so this callback is what connects to the box on first
     * launch; the call in onStart does nothing while bleService is still null.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            bleService = (service as BleService.LocalBinder).getService()
            initBleAndConnect()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
        }
    }

    companion object {
        /**
         * Clearing the task makes this activity the only one on the back stack, so Back from here
         * leaves the app.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When no user is stored this starts LoginActivity and calls finish(), but the rest of
        // onCreate still runs.
        checkLoginStatus()

        setContentView(R.layout.activity_main)

        // Reusing the fragments the FragmentManager restored avoids adding duplicate instances
        // after recreation; the safe cast falls back to a new fragment when none is found.
        reminderAndRecordFragment = supportFragmentManager.findFragmentByTag(reminderAndRecordFragmentTag) as? ReminderAndRecordFragment
            ?: ReminderAndRecordFragment()
        calendarFragment = supportFragmentManager.findFragmentByTag(calendarFragmentTag) as? CalendarFragment
            ?: CalendarFragment()
        educationFragment = supportFragmentManager.findFragmentByTag(articleFragmentTag) as? EducationFragment
            ?: EducationFragment()
        userFragment = supportFragmentManager.findFragmentByTag(userFragmentTag) as? UserFragment
            ?: UserFragment()
        shopFragment = supportFragmentManager.findFragmentByTag(shopFragmentTag) as? ShopFragment
            ?: ShopFragment()

        // The first fragment is added only on a fresh start. On restore, the FragmentManager
        // already holds the fragments along with their shown and hidden state.
        if (savedInstanceState == null) {
            switchFragment(reminderAndRecordFragment, reminderAndRecordFragmentTag)
        }

        initViews()

        // Every @Subscribe handler below depends on this registration. It is undone in onDestroy.
        EventBus.getDefault().register(this)

        // 创建用药提醒 notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createRemindMedicineChannel(this)
            createSystemMessageChannel(this)
        }

        // BIND_AUTO_CREATE creates the service if needed. The binder arrives later in
        // serviceConnection, and the service is unbound in onDestroy.
        bindService(Intent(this, BleService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)

        // Posts bonus-point code 1 every time onCreate runs, including after a recreation.
        BonusPointRepo.postAddPoint(this, 1)
    }

    override fun onStart() {
        super.onStart()
        // Setting the selected item fires the navigation listener, which shows the matching
        // fragment.
        switchTab()

        if (userId.isNotBlank()) {
            UMConfigure.init(application, UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_PUSH_SECRET")
            // The first character of userId picks the sign-in type: "2…" gives WEIXIN, "3…" gives
            // QQ, and anything else gives PHONE. The isNotBlank check guarantees there is at least
            // one character.
            when (userId[0]) {
                // 微信登录用户
                '2' -> MobclickAgent.onProfileSignIn("WEIXIN", userId)
                // QQ登录用户
                '3' -> MobclickAgent.onProfileSignIn("QQ", userId)
                // 手机号登录用户
                else -> MobclickAgent.onProfileSignIn("PHONE", userId)
            }
        }

        val pushTokenInfo = UniPush.getPushInfo(this)
        // Null push fields become empty strings, which makes postAddPushToken return without
        // sending.
        pushType = pushTokenInfo.pushType ?: ""
        pushToken = pushTokenInfo.regId ?: ""
        println(pushTokenInfo)
        postAddPushToken()

        DeviceInfo.changeDensity(this)
        DeviceInfo.printScreenInfo(this)

        initBleAndConnect()
    }

    override fun onResume() {
        super.onResume()

        // Picks up a box id that was stored while this activity was not in the foreground.
        val (_, newBoxId) = Persistence.getUserAndBox(this)
        if (boxId != newBoxId) {
            boxId = newBoxId
        }
    }

    /**
     * Uses the default thread mode, so it runs on the posting thread. It uploads the single record
     * received from the box, then refreshes today's data.
     */
    @Subscribe()
    fun handleBleReceiveRecord(event: BleReceiveRecordEvent) {
        val record = event.record
        Repo.postBleBoxAddRecords(instance, listOf(record)) {
            fetchToday()
        }
    }

    /**
     * Relays the box connection state to UI subscribers on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBleConnectionChange(event: BleConnectionChangeEvent) {
        EventBus.getDefault().post(BleConnectionUIEvent(event.state))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBleConnectionError(event: BleConnectionErrorEvent) {
        toastMessage(this, "连接药盒出错，错误码: ${event.status}")
    }

    /**
     * Does nothing without a stored MAC. It posts the current connection state even when Bluetooth
     * use is switched off in preferences, then connects only if the service initializes and is not
     * already connected.
     */
    private fun initBleAndConnect() {
        val bluetoothMac = Persistence.getBluetoothMac(this)
        val isBluetoothEnable = Persistence.getBluetoothEnable(this)
        if (bluetoothMac.isNullOrBlank()) return

        val nowState = bleService?.connectionState
        if (nowState != null) {
            println("initBleAndConnect：${bluetoothMac}, state=$nowState")
            EventBus.getDefault().post(BleConnectionUIEvent(nowState))
        }
        if (!isBluetoothEnable) return

        if (bleService?.initialize() == true) {
            if (bleService?.connectionState != ConnectionState.STATE_CONNECTED) {
                // These lambdas read reminderAndRecordList and remindersVersion when they are
                // invoked, not when the list is built, so they send whatever was cached at that
                // moment.
                val afterConnectFunctions = listOf(
                    { bleService?.readBatteryAsync() },
                    { bleService?.subscribeRecordNotification() },
                    { bleService?.sendTime() },
                    { bleService?.sendWeather() },
                    { bleService?.sendReminder(reminderAndRecordList, remindersVersion) },
                )
                bleService?.connect(bluetoothMac, afterConnectFunctions)
            }
        } else if (bleService?.initialize() == false) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Retries the connection for every request code and result, including the enable-Bluetooth
        // prompt launched above.
        initBleAndConnect()
    }

    override fun onDestroy() {
        // Dismissing the dialog before destruction avoids leaking its window. The service
        // connection is closed before unbinding.
        progressDialog.dismiss()

        EventBus.getDefault().unregister(this)

        bleService?.close()
        unbindService(serviceConnection)

        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    private fun checkLoginStatus() {
        // 读取本地存储的用户信息，确认用户是否已经登录
        val (storedUser, storedBox) = Persistence.getUserAndBox(this)
        if (storedUser.isBlank()) {
            LoginActivity.start(this)
            finish()
        } else {
            userId = storedUser
            boxId = storedBox
        }
    }

    private fun initViews() {
        // One dialog is created and hidden right away, so later show() and hide() calls reuse the
        // same instance.
        progressDialog = ProgressDialog.show(this, "", "请稍等")
        progressDialog.hide()

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        // Each branch records tab so onStart can restore it, and returns true so the item is shown
        // as selected.
        navigation.setOnNavigationItemSelectedListener { item ->
            when(item.itemId) {
                R.id.navigation_today -> {
                    tab = 0
                    switchFragment(reminderAndRecordFragment, reminderAndRecordFragmentTag)
                    true
                }
                R.id.navigation_calendar -> {
                    tab = 1
                    switchFragment(calendarFragment, calendarFragmentTag)
                    true
                }
                R.id.navigation_article -> {
                    tab = 3
                    switchFragment(educationFragment, articleFragmentTag)
                    true
                }
                R.id.navigation_shop -> {
                    tab = 2
                    switchFragment(shopFragment, shopFragmentTag)
                    true
                }
                R.id.navigation_user -> {
                    tab = 4
                    switchFragment(userFragment, userFragmentTag)
                    true
                }
                else -> {
                    true
                }
            }
        }
    }

    private fun switchTab() {
        // Values without a case, such as 5, leave the selection unchanged.
        when (tab) {
            0 -> findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_today
            1 -> findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_calendar
            3 -> findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_article
            4 -> findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_user
            2 -> findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_shop
        }
    }

    // hide all fragments and show target fragment
    private fun switchFragment(targetFragment: Fragment, targetFragmentTag: String) {
        // Hides all five fragments, then shows the target. A fragment is added with its tag the
        // first time it is shown, which lets findFragmentByTag locate it after recreation.
        // commit() applies the change asynchronously.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hide(reminderAndRecordFragment)
        transaction.hide(calendarFragment)
        transaction.hide(educationFragment)
        transaction.hide(userFragment)
        transaction.hide(shopFragment)
        if (targetFragment.isAdded) {
            transaction.show(targetFragment)
        } else {
            transaction.add(R.id.content, targetFragment, targetFragmentTag).show(targetFragment)
        }
        transaction.commit()
    }


    @Subscribe()
    fun handleSwitchTab(event: MainSwitchTabEvent) {
        // Only stores the index. It takes effect at the next onStart through switchTab.
        tab = event.tab
    }

    @Subscribe()
    fun handleDeleteRecordEvent(event: DeleteRecordEvent) {
        // Missing-dose records cannot be deleted. Other records are deleted by ordinal after the
        // user confirms, and the list is then refreshed.
        if (event.record.isMissingRecord()) {
            AlertDialog.Builder(this)
                    .setMessage("抱歉，漏服记录不可删除。")
                    .setPositiveButton("确定",null)
                    .show()
        } else {
            AlertDialog.Builder(this)
                .setMessage("确定要删除吗？")
                .setPositiveButton("确定") { dialog, which ->
                    Repo.postDeleteRecord(this, event.record.ordinal) {
                        fetchToday()
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    @Subscribe()
    fun handleRefreshTodayEvent(event: RefreshTodayEvent) {
        fetchToday()
    }

    @Subscribe()
    fun handleAddRecordEvent(event: AddRecordEvent) {
        Repo.postAddRecord(this, event.remindId) {
            fetchToday()
        }
        // The one-time notice is tracked with a persisted flag, so it appears only after the first
        // record the user adds.
        BonusPointRepo.postAddPoint(this, 2)

        if (!Persistence.getIsPauseRemindShowed(this)) {
            alertMessageDialog(this, MSG_NOT_NOTIFY)
            Persistence.setIsPauseRemindShowed(this)
        }
    }

    @Subscribe()
    fun handleAddRemindEvent(event: AddReminderEvent) {
        // The limit counts the cached list. For example, 20 reminders already loaded shows the
        // dialog and sends nothing.
        if (reminderAndRecordList.size >= 20) {
            alertMessageDialog(this, "抱歉，最多能添加20个提醒。")
            return
        }

        progressDialog.show()
        // The first lambda is the error path and only hides the dialog. The trailing lambda hides
        // it, refreshes the data and schedules the box sync.
        Repo.postAddReminder(this, event.reminderRequest, {
            progressDialog.hide()
        }) {
            progressDialog.hide()
            fetchToday()
            syncToBoxAfterDelay()
        }
        BonusPointRepo.postAddPoint(this, 103)
    }

    @Subscribe()
    fun handleUpdateRemindEvent(event: UpdateReminderEvent) {
        progressDialog.show()
        Repo.postUpdateReminder(this, event.reminderId, event.reminderRequest, {
            progressDialog.hide()
        }) {
            progressDialog.hide()
            fetchToday()
            syncToBoxAfterDelay()
        }
    }

    @Subscribe()
    fun handleDeleteRemindEvent(event: DeleteReminderEvent) {
        // Unlike add and update, this path shows no progress dialog.
        Repo.postRemoveReminder(this, event.id) {
            fetchToday()
            syncToBoxAfterDelay()
        }
    }

    /**
     * Each call cancels the stored timer before replacing it, so only the latest one runs and
     * cancelSyncToBox can stop it.
     */
    private fun syncToBoxAfterDelay() {
        syncToBoxCountDownTimer?.cancel()
        syncToBoxCountDownTimer = SyncToBoxCountDownTimer {
            // Reads the cached list when the timer fires and sends the version plus one. For
            // example, 7 becomes 8, while null stays null. The server is then told that the sync
            // happened.
            bleService?.sendReminder(reminderAndRecordList, remindersVersion?.plus(1))

            Repo.postReminderSyncToBox(this) {
                println("成功同步到IoT药盒")
            }
        }
        syncToBoxCountDownTimer?.start()
    }

    private fun cancelSyncToBox() {
        // Called before opening ReminderActivity so a pending sync does not fire while reminders
        // are being edited.
        syncToBoxCountDownTimer?.cancel()
    }

    private fun updateReminderAndRecordFragment() {
        EventBus.getDefault().post(ReminderAndRecordEvent(reminderAndRecordList, otherRecordList))
    }

    // 加载目前提醒和服药记录
    fun fetchToday() {
        // On error, the unchanged cached lists are still posted, so subscribers receive an update
        // either way. On success, the lists and version are also copied into MyApplication.
        EventBus.getDefault().post(ShowRefreshIndicatorEvent())
        Repo.fetchToday(this, errorCallback = {
            updateReminderAndRecordFragment()
        }, successCallback = { reminders, otherRecords, version ->
            reminderAndRecordList = reminders
            otherRecordList = otherRecords
            remindersVersion = version
            updateReminderAndRecordFragment()
            // 更新应用缓存
            (application as MyApplication).reminderAndRecordList = reminderAndRecordList
            (application as MyApplication).remindersVersion = remindersVersion
        })
    }

    private fun postAddPushToken() {
        // Sends the push registration only when the token, push type and user id are all present.
        if (pushToken.isBlank() || userId.isBlank() || pushType.isBlank()) return

        val channel = Persistence.getChannel(this) ?: ""
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        val userPhoneRequest = UserPhoneRequest(pushToken, pushType, channel, Build.BRAND, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, versionName)
        PushRepo.postAddPushPhone(this, userPhoneRequest)
    }

    private fun postEvent(event: AppEvent, other: String) {
        val channel = Persistence.getChannel(this) ?: ""
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        // Argument order here differs from UserPhoneRequest: model comes before brand and
        // manufacturer.
        val eventRequest =
            EventRequest(event.code, versionName, userId, channel, Build.MODEL, Build.BRAND, Build.MANUFACTURER, Build.VERSION.RELEASE, other)
        EventRepo.postAddEvent(this, eventRequest)
    }

    /**
     * The View parameter matches the signature required by an XML onClick handler.
     */
    fun startNotificationActivity(view: View) {
        SysNotificationActivity.start(this)
    }

    fun startNewReminderActivity(view: View) {
        cancelSyncToBox()

        // Collects the distinct medicines across all reminders. For example, two reminders that
        // both list the same medicine produce one entry.
        val medicines = reminderAndRecordList.flatMap {
            it.therapy
        }.map {
            it.medicine
        }.toSet().toTypedArray()
        ReminderActivity.start(this, null, medicines)
    }

    // 首先检查医生关联状态，已经关联则显示我绑定的医生，未关联则检查摄像头权限，跳转到二维码扫描页面
    fun startMyDoctorOrScanDoctorActivity() {
        // A null brief or a null doctorId counts as unbound and leads to the scanner, requesting
        // camera permission first if needed. A missing doctor or hospital name is passed as an
        // empty string.
        ClinicRepo.fetchClinicBrief(this) { clinicProjectBrief: ClinicProjectBrief? ->
            if (clinicProjectBrief?.doctorId == null) {
                if (checkPermission(this, android.Manifest.permission.CAMERA)) {
                    ScanDoctorCodeActivity.start(this)
                } else {
                    requestPermission(this, android.Manifest.permission.CAMERA)
                }
            } else {
                MyDoctorActivity.start(this, clinicProjectBrief.doctorName ?: "", clinicProjectBrief.hospitalName ?: "")
            }
        }
    }

    // 按扫描结果是否全为数字，分别作为不同参数提交
    fun bindDoctor(scanResult: String) {
        // An all-digit result such as "123456" is sent as doctorCardId, while "ab12" is sent as
        // registrationId. An empty string passes all(), so it is sent as an empty doctorCardId.
        val isDigit = scanResult.all { it.isDigit() }
        val doctorCardId = if (isDigit) scanResult else null
        val registrationId = if (isDigit) null else  scanResult
        ClinicRepo.postBindDoctor(this, doctorCardId, registrationId) {
            alertMessageDialog(instance,"报到成功")
        }
    }

    // 自由编辑提醒事件，需要带入已存在的提醒。
    @Subscribe()
    fun startEditReminderActivity(event: EditReminderEvent) {
        cancelSyncToBox()

        val medicines = reminderAndRecordList.flatMap {
            it.therapy
        }.map {
            it.medicine
        }.toSet().toTypedArray()
        // getOrNull gives null for an out-of-range position, so ReminderActivity opens as if
        // creating a new reminder.
        ReminderActivity.start(this, reminderAndRecordList.getOrNull(event.position), medicines)
    }

    @Subscribe()
    fun handleLogout(event: LogOutEvent) {
        // Signs out of analytics, removes this device's push token on the server, clears stored
        // user info, then returns to login.
        MobclickAgent.onProfileSignOff()
        PushRepo.postRemoveDeviceToken(this, pushType, pushToken)
        Persistence.removeUserInfo(application)
        LoginActivity.start(this)
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Checks only the first result and ignores requestCode, so any granted first permission
        // opens the scanner.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // User granted camera permission.
            ScanDoctorCodeActivity.start(this)
        }
    }
}

/*
 * Edits one medicine reminder, either a new one or an existing one: its time, how it is delivered
 * (push and/or SMS to a phone number), its repeat interval and a list of therapy rows. The
 * companion's start stores the reminder and the medicine suggestions in static fields before the
 * activity is launched, and the instance reads them when it is constructed. Each therapy row is
 * edited through TherapyListAdapter, whose listeners write into therapyRequestList through
 * updateTherapy. On submit the list and the widget states become a ReminderRequest, which is
 * posted on the default EventBus as an add, update or delete event before the activity finishes.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.model.ReminderAndRecordResponse
import com.alrevo.medreminder.model.ReminderRequest
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.model.Therapy
import com.alrevo.medreminder.model.TherapyRequest
import com.alrevo.medreminder.util.alertConfirmDialog
import com.alrevo.medreminder.util.alertMessageDialog
import com.alrevo.medreminder.util.checkNotificationEnabled
import com.alrevo.medreminder.util.checkRemindMedicineChannelAndShowGuide
import com.alrevo.medreminder.util.isPhoneNumber
import com.alrevo.medreminder.util.startNotificationEnableActivity
import com.linchaolong.android.imagepicker.ImagePicker
import com.linchaolong.android.imagepicker.cropper.CropImage
import com.linchaolong.android.imagepicker.cropper.CropImageView

import java.io.File

import kotlinx.android.synthetic.main.activity_reminder_multi_therapy.*
import org.greenrobot.eventbus.EventBus

class ReminderActivity : BaseActivity() {

    /**
     * Built when the instance is constructed, so start must have set reminder first. An existing
     * reminder's therapies are copied into mutable TherapyRequest rows. Without one, the list
     * starts with a single blank row: empty medicine, dose 1.0, unit "粒" and no photo.
     */
    val therapyRequestList = reminder?.therapy?.map { TherapyRequest(it.medicine, it.dose, it.unit, it.photo, it.barcode) }?.toMutableList()
            ?: mutableListOf(TherapyRequest("", 1.0, "粒", null))
    /**
     * Row whose scan button was last confirmed. updateTherapyMedicineAndBarcode and the permission
     * result both act on this row.
     */
    var currentTherapyIndex = 0
    private lateinit var medicineListAdapter: ArrayAdapter<String>
    /**
     * Set in initViews before the adapter is attached, because onBindViewHolder looks units up in
     * it by index.
     */
    lateinit var unitArray: Array<String>
    /**
     * This one picker instance has to receive the activity and permission results forwarded below,
     * or its callbacks never fire.
     */
    private val imagePicker = ImagePicker()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reminder_multi_therapy)
        setSupportActionBar(findViewById(R.id.reminder_multi_therapy_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initViews()
    }

    /**
     * Runs on every start, so the hint updates after the user comes back from the notification
     * settings opened by the click handler.
     */
    override fun onStart() {
        super.onStart()
        if (!checkNotificationEnabled(this)) {
            txt_request_notification.text = "去开启通知"
            txt_request_notification.setOnClickListener {
                startNotificationEnableActivity(this)
            }
        } else {
            // On API 26 and later, notifications can be on while the reminder channel is off, so
            // the helper checks the channel and fills the hint text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                checkRemindMedicineChannelAndShowGuide(this, txt_request_notification)
            } else {
                txt_request_notification.text = ""
            }
        }
    }

    private fun initViews() {
        txt_buy_sms.setOnClickListener {
            PaySmsActivity.start(this)
        }

        unitArray = resources.getStringArray(R.array.unit)

        // Suggestions come from the static medicines array. If none were given, the array is empty
        // and no suggestions appear.
        medicineListAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, medicines ?: emptyArray<String>())

        recycler_therapy_editor.adapter = therapyListAdapter

        btn_add_therapy.setOnClickListener {
            addTherapyAndRefresh()
        }

        picker_time.setIs24HourView(true)

        // Picker value v means a repeat every v + 1 days, so this range covers intervals 2 to 7.
        // An interval of 1 is expressed by cb_everyday instead.
        picker_interval.apply {
            minValue = 1
            maxValue = 6
            value = 1
        }

        // Fills in asynchronously. It shows the free SMS count and, when the account has a phone
        // number, offers that number as the only dropdown entry for the SMS phone field.
        Repo.fetchUserInfo(this) { userAndBox ->
            txt_remaining_sms.text = "还剩${userAndBox.sms}条免费短信"
            val phone = userAndBox.phone
            if (!phone.isNullOrBlank()) {
                edit_phone.setAdapter(
                        ArrayAdapter(
                                this,
                                android.R.layout.simple_dropdown_item_1line,
                                arrayOf(phone)
                        )
                )
                //点击后自动弹出已有列表
                edit_phone.setOnClickListener {
                    edit_phone.showDropDown()
                }
                edit_phone.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        edit_phone.showDropDown()
                    }
                }
            }
        }

        // Copied into a local val so the null check smart-casts. The companion field is a mutable
        // var.
        val existingReminder = reminder

        // A new reminder defaults to 12:00, push delivery and every day, and only the add button
        // is shown.
        if (existingReminder == null) {
            picker_time.currentHour = 12
            picker_time.currentMinute = 0
            cb_push.isChecked = true
            cb_everyday.isChecked = true

            btn_edit_reminder.visibility = View.GONE
            btn_delete_reminder.visibility = View.GONE

            btn_add_reminder.setOnClickListener {
                handleAddReminder()
            }
        } else {
            val (hour, minute) = existingReminder.reminderTimeToPair()
            picker_time.currentHour = hour
            picker_time.currentMinute = minute
            // Way code 0 is push and 1 is SMS, the same codes the handlers produce.
            cb_push.isChecked = existingReminder.ways!!.contains(0)
            if (existingReminder.ways.contains(1)) {
                cb_sms.isChecked = true
                edit_phone.setText(existingReminder.phone)
            }
            val interval = existingReminder.interval!!
            if (interval == 1) {
                cb_everyday.isChecked = true
            } else {
                cb_interval.isChecked = true
                // Reverses the save mapping. For example, a stored interval of 3 sets the picker
                // to 2, and saving turns 2 back into 3.
                picker_interval.value = interval - 1
            }

            btn_edit_reminder.setOnClickListener {
                handleUpdateReminder()
            }

            btn_delete_reminder.setOnClickListener {
                handleDeleteReminder()
            }

            // In edit mode, only the update and delete buttons stay visible.
            btn_add_reminder.visibility = View.GONE
        }
    }

    private fun pickImage(successCallback: (imagePath: String) -> Unit) {
        // Item 0 opens the camera and any other item opens the gallery. Both go through the same
        // callback, so only the cropped result reaches successCallback.
        AlertDialog.Builder(this)
                .setItems(arrayOf("拍照", "从相册中选取图片")) { _, which ->
                    val callback =
                            object : ImagePicker.Callback() {
                                //拍照或选取后调用，返回编辑过的图片
                                override fun onCropImage(image: Uri) {
                                    // The path of the cropped image's Uri is passed on as a file
                                    // path. The caller wraps it back with File.
                                    val imagePath = image.path!!
                                    successCallback(imagePath)
                                }

                                //配置裁剪界面
                                override fun cropConfig(builder: CropImage.ActivityBuilder) {
                                    // Crops to a square, capped at 600 by 600 pixels, with
                                    // single-touch editing and no grid.
                                    builder.setMultiTouchEnabled(false) // 是否允许多指缩放
                                            .setGuidelines(CropImageView.Guidelines.OFF) // 是否显示网格
                                            .setCropShape(CropImageView.CropShape.RECTANGLE)
                                            .setRequestedSize(600, 600) // 输出的最大尺寸
                                            .setAspectRatio(1, 1) // 裁剪比例
                                }


                                // Intentionally empty. Only the cropped image is used.
                                override fun onPickImage(imageUri: Uri) {
                                }
                            }
                    if (which == 0) {
                        imagePicker.startCamera(this, callback)
                    } else {
                        imagePicker.startGallery(this, callback)
                    }
                }.show()
    }

    private fun handleAddReminder() {
        // Collects the selected delivery ways in code order: 0 for push, then 1 for SMS.
        val ways = mutableListOf<Int>()
        if (cb_push.isChecked) {
            ways.add(0)
        }
        if (cb_sms.isChecked) {
            ways.add(1)
        }
        val phone = edit_phone.text.toString()
        // Every day yields 1. Otherwise, for example, picker value 2 yields a 3-day interval.
        val interval = if (cb_interval.isChecked) picker_interval.value + 1 else 1
        // Converts the edited rows into Therapy values with a null last field. The photo URL and
        // barcode come from what the row listeners and the upload/scan callbacks stored.
        val submittedTherapyList = therapyRequestList.map { Therapy(it.medicine, it.dose, it.unit, it.photo, it.barcode, null) }
        println("submittedTherapyList: $submittedTherapyList")
        if (!validateInput(submittedTherapyList, ways, phone)) {
            return
        }
        // A valid entry disables the button so a second tap cannot post a duplicate event before
        // finish() takes effect.
        btn_add_reminder.isEnabled = false
        val hour = picker_time.currentHour
        val minute = picker_time.currentMinute
        val reminderRequest = ReminderRequest(hour, minute, submittedTherapyList, ways, interval, phone)
        // The activity does not save anything itself. It only posts the request for an EventBus
        // subscriber and closes.
        EventBus.getDefault().post(AddReminderEvent(reminderRequest))
        finish()
    }

    /**
     * Same flow as handleAddReminder, but it posts an update keyed by the existing reminder's
     * ordinal. It is wired only when a reminder was passed in, which is what the !! relies on.
     */
    private fun handleUpdateReminder() {
        val ways = mutableListOf<Int>()
        if (cb_push.isChecked) {
            ways.add(0)
        }
        if (cb_sms.isChecked) {
            ways.add(1)
        }
        val phone = edit_phone.text.toString()
        val interval = if (cb_interval.isChecked) picker_interval.value + 1 else 1
        val submittedTherapyList = therapyRequestList.map { Therapy(it.medicine, it.dose, it.unit, it.photo, it.barcode, null) }
        println("submittedTherapyList: $submittedTherapyList")
        if (!validateInput(submittedTherapyList, ways, phone)) {
            return
        }
        btn_edit_reminder.isEnabled = false
        val hour = picker_time.currentHour
        val minute = picker_time.currentMinute
        val reminderRequest = ReminderRequest(hour, minute, submittedTherapyList, ways, interval, phone)
        EventBus.getDefault().post(UpdateReminderEvent(reminder!!.ordinal, reminderRequest))
        finish()
    }

    /**
     * Asks for no confirmation and runs no validation. It posts the delete for the reminder's
     * ordinal and closes.
     */
    private fun handleDeleteReminder() {
        btn_delete_reminder.isEnabled = false
        EventBus.getDefault().post(DeleteReminderEvent(reminder!!.ordinal))
        finish()
    }

    /**
     * Checks run in order, and the first failure shows its message and returns false. Every row
     * needs a name, at least one way must be chosen, and SMS additionally needs a valid phone
     * number and names shorter than 20 characters (length 20 or more is rejected).
     */
    private fun validateInput(submittedTherapyList: List<Therapy>, ways: List<Int>, phone: String): Boolean {
        if (submittedTherapyList.any { it.medicine.isEmpty() }) {
            alertMessageDialog(this, "请填写药名")
            return false
        }
        if (ways.isEmpty()) {
            alertMessageDialog(this, "请选择提醒方式")
            return false
        }
        if (ways.contains(1)) {
            if (!isPhoneNumber(phone)) {
                alertMessageDialog(this, "请检查手机号")
                return false
            }
            if (submittedTherapyList.any { it.medicine.length >= 20 }) {
                alertMessageDialog(this, "抱歉，如需短信提醒，药名不能超过20个字符。")
                return false
            }
        }
        return true
    }

    /**
     * Together with onCheckboxIntervalClicked, makes the two repeat checkboxes behave as a radio
     * pair, so exactly one stays checked whichever is clicked.
     */
    fun onCheckboxEverydayClicked(view: View) {
        cb_everyday.isChecked = true
        cb_interval.isChecked = false
    }

    fun onCheckboxIntervalClicked(view: View) {
        cb_everyday.isChecked = false
        cb_interval.isChecked = true
    }

    /**
     * Created during construction. Kotlin runs property initializers before onCreate, so initViews
     * can attach it.
     */
    private val therapyListAdapter = TherapyListAdapter()

    /**
     * Shows one editable row per entry of therapyRequestList. Row edits are written straight back
     * into that list rather than kept in the views.
     */
    inner class TherapyListAdapter : RecyclerView.Adapter<TherapyListAdapter.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val editMedicine: AutoCompleteTextView = itemView.findViewById(R.id.edit_medicine)
            val editDose: EditText = itemView.findViewById(R.id.edit_dose)
            val spinnerUnit: Spinner = itemView.findViewById(R.id.spinner_unit)
            val imgBtnMedicinePhoto: ImageButton = itemView.findViewById(R.id.img_btn_medicine_photo)

            //药品扫码identification
            val sectionScanMedicine: ViewGroup = itemView.findViewById(R.id.section_scan_medicine)
            val sectionInstruction: ViewGroup = itemView.findViewById(R.id.section_instruction)
            val btnScanMedicine: ImageButton = itemView.findViewById(R.id.btn_scan_medicine)
            val btnInstruction: ImageButton = itemView.findViewById(R.id.btn_instruction)
            val btnDeleteTherapy: ImageButton = itemView.findViewById(R.id.btn_delete_therapy)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_therapy_editor, parent, false))
        }

        // Reads the shared list directly, so any change to it needs a rebind or a notify call to
        // show up.
        override fun getItemCount(): Int {
            return therapyRequestList.size
        }

        // Rebinds the row's text, listeners and photo from the list entry at position. Structural
        // list changes are handled by the callers.
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val therapy = therapyRequestList[position]
            val barcode = therapy.barcode

            holder.editMedicine.setText(therapy.medicine)
            holder.editMedicine.setAdapter(medicineListAdapter)
            //点击后自动弹出已有列表
            holder.editMedicine.setOnClickListener {
                holder.editMedicine.showDropDown()
            }
            holder.editMedicine.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    holder.editMedicine.showDropDown()
                }
            }
            holder.editMedicine.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Uses adapterPosition rather than the bound position, so the edit lands on
                    // the row's current index. If the holder has no position (-1), updateTherapy's
                    // getOrNull makes this a no-op.
                    updateTherapy(holder.adapterPosition, medicine = s.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })

            holder.editDose.setText(therapy.doseStr)

            holder.editDose.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Text that does not parse as a number, such as an empty field or a lone ".",
                    // is stored as dose 1.0. The field itself keeps showing what was typed.
                    updateTherapy(holder.adapterPosition, dose = holder.editDose.text.toString().toDoubleOrNull() ?: 1.0)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })

            // Selects the stored unit by its index in the R.array.unit strings. A selection then
            // writes the unit at that index back for this row.
            holder.spinnerUnit.setSelection(unitArray.indexOf(therapy.unit))

            holder.spinnerUnit.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    updateTherapy(position, unit = unitArray[pos])
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

            // Shows the stored photo if there is one, otherwise a camera icon as the prompt to add
            // one.
            if (!therapy.photo.isNullOrBlank()) {
                Glide.with(this@ReminderActivity).load(therapy.photo).into(holder.imgBtnMedicinePhoto)
            } else Glide.with(this@ReminderActivity).load(R.drawable.ic_camera).into(holder.imgBtnMedicinePhoto)

            holder.imgBtnMedicinePhoto.setOnClickListener {
                pickImage { imagePath ->
                    holder.imgBtnMedicinePhoto.setImageURI((Uri.fromFile(File(imagePath))))
                    val user = Persistence.getUserAndBox(this@ReminderActivity).first
                    // The callback writes into the TherapyRequest captured at bind time. An
                    // identified name is filled in only if the name field is still blank, and that
                    // setText reaches the list through the medicine watcher.
                    Repo.uploadMedicinePhotoAsync(user, imagePath) { photoUrl, identifiedMedicine ->
                        therapy.photo = photoUrl
                        //自动填写药品
                        if (holder.editMedicine.text.toString().isBlank()) {
                            if (identifiedMedicine != null) {
                                holder.editMedicine.setText(identifiedMedicine)
                            } else {
                                alertMessageDialog(this@ReminderActivity, "抱歉，未识别出药品名称，请手动输入")
                            }
                        }
                    }
                }
            }

            //0.药品扫码识别
            holder.sectionScanMedicine.visibility = if (barcode.isNullOrBlank()) View.VISIBLE else View.GONE
            //有条形码时，显示说明书按钮
            holder.sectionInstruction.visibility = if (barcode.isNullOrBlank()) View.GONE else View.VISIBLE

            holder.btnScanMedicine.setOnClickListener {
                alertConfirmDialog(this@ReminderActivity, "扫描药品包装上「69」开头的条形码", {
                    // Records which row the scan is for, so the scanned name and barcode can later
                    // be written back to it.
                    currentTherapyIndex = position
                    ScanMedicineActivity.start(this@ReminderActivity, therapyRequestList.getOrNull(currentTherapyIndex)?.medicine ?: "")
                })
            }

            holder.btnInstruction.setOnClickListener {
                // Guard for the captured nullable barcode. The instruction section is visible only
                // when it is non-blank.
                if (barcode != null) {
                    MedicineInstructionActivity.start(this@ReminderActivity, barcode)
                }
            }

            holder.btnDeleteTherapy.setOnClickListener {
                // Uses the position captured at bind time. This is reliable because removal calls
                // notifyDataSetChanged, which rebinds every row.
                removeTherapyAndRefresh(position)
            }
        }
    }

    /**
     * Adds a blank row unless MAX_THERAPY_COUNT rows already exist. Reassigning the adapter makes
     * the RecyclerView rebuild every row from the list.
     */
    private fun addTherapyAndRefresh() {
        if (therapyRequestList.size >= MAX_THERAPY_COUNT) {
            alertMessageDialog(this, MSG_EXCEED_THERAPY_LIMIT)
            return
        }
        therapyRequestList.add(TherapyRequest("", 1.0, "粒", null))
        recycler_therapy_editor.adapter = therapyListAdapter
        println("add is done: $therapyRequestList")
    }

    /**
     * A null argument means that field stays unchanged. An index outside the list changes nothing.
     */
    private fun updateTherapy(index: Int, medicine: String? = null, dose: Double? = null, unit: String? = null) {
        if (medicine != null) {
            therapyRequestList.getOrNull(index)?.medicine = medicine
        }
        if (dose != null) {
            therapyRequestList.getOrNull(index)?.dose = dose
        }
        if (unit != null) {
            therapyRequestList.getOrNull(index)?.unit = unit
        }
        println("update is done, index: $index, therapyList: $therapyRequestList")
    }

    /**
     * Refuses to remove the last remaining row, so the list is never empty when submitted.
     */
    private fun removeTherapyAndRefresh(index: Int) {
        if (therapyRequestList.size == 1) {
            alertMessageDialog(this, MSG_MIN_THERAPY_LIMIT)
            return
        }
        therapyRequestList.removeAt(index)
        therapyListAdapter.notifyDataSetChanged()
        println("remove is done, index: $index, therapyList: $therapyRequestList")
    }

    /**
     * Overwrites the name and barcode of the row saved in currentTherapyIndex, then rebinds. With
     * a barcode set, that row switches from the scan section to the instruction section.
     */
    fun updateTherapyMedicineAndBarcode(medicine: String, barcode: String) {
        therapyRequestList.getOrNull(currentTherapyIndex)?.medicine = medicine
        therapyRequestList.getOrNull(currentTherapyIndex)?.barcode = barcode
        therapyListAdapter.notifyDataSetChanged()
    }

    /**
     * Forwards results so the image picker's camera, gallery and crop steps can finish.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imagePicker.onActivityResult(this, requestCode, resultCode, data)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        imagePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        //0-允许权限, -1-拒绝权限
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 2) {
            ScanMedicineActivity.start(this, therapyRequestList.getOrNull(currentTherapyIndex)?.medicine ?: "")
        }
    }

    companion object {
        /**
         * Shared through static fields instead of Intent extras. The next instance reads whatever
         * the latest start stored.
         */
        private var reminder: ReminderAndRecordResponse? = null
        private var medicines: Array<String>? = null

        /**
         * Both values must be stored before startActivity, because the new instance reads them
         * during construction.
         */
        fun start(context: Context, reminder: ReminderAndRecordResponse?, medicines: Array<String>) {
            ReminderActivity.reminder = reminder
            ReminderActivity.medicines = medicines
            context.startActivity(Intent(context, ReminderActivity::class.java))
        }
    }
}

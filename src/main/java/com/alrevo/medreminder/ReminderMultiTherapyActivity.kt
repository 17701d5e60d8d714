/*
 * Lets the user create, edit or delete a medication reminder that holds one or more therapies. It
 * does not save anything itself: it hands the result off as an EventBus event and then closes. The
 * caller passes the reminder and the medicine names through start, which stores them in companion
 * fields that the new instance reads while it is being built; a null reminder means add mode. Each
 * therapy row is a mutable TherapyRequest in therapyRequestList, which the inner adapter renders
 * and which its text watchers write back to through updateTherapy. On submit the rows become
 * Therapy objects, are validated, and are wrapped with time, delivery ways, interval and phone in
 * a ReminderRequest.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alrevo.medreminder.model.ReminderAndRecordResponse
import com.alrevo.medreminder.model.ReminderRequest
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.model.Therapy
import com.alrevo.medreminder.model.TherapyRequest
import com.alrevo.medreminder.util.alertMessageDialog
import com.alrevo.medreminder.util.isPhoneNumber
import com.linchaolong.android.imagepicker.ImagePicker
import com.linchaolong.android.imagepicker.cropper.CropImage
import com.linchaolong.android.imagepicker.cropper.CropImageView
import kotlinx.android.synthetic.main.activity_reminder_multi_therapy.*
import org.greenrobot.eventbus.EventBus
import java.io.File

class ReminderMultiTherapyActivity : BaseActivity() {

    companion object {

        /**
         * These companion fields carry the arguments into the activity instead of the Intent. They
         * stay set after the activity closes, until the next start call overwrites them.
         */
        private var medicines: Array<String>? = null
        private var reminder: ReminderAndRecordResponse? = null

        /**
         * Both fields must be set before startActivity. therapyRequestList and the mode choice in
         * initViews read them when the new instance is constructed and created.
         */
        fun start(context: Context, reminder: ReminderAndRecordResponse?, medicines: Array<String>) {
            ReminderMultiTherapyActivity.reminder = reminder
            ReminderMultiTherapyActivity.medicines = medicines
            context.startActivity(Intent(context, ReminderMultiTherapyActivity::class.java))
        }
    }

    private lateinit var medicineListAdapter: ArrayAdapter<String>
    /**
     * Kept so Glide calls inside the inner adapter get the activity, since this there means the
     * adapter.
     */
    private val instance: ReminderMultiTherapyActivity = this

    /**
     * One picker is shared by pickImage and by the result and permission forwarding below, so its
     * callbacks reach the same object.
     */
    internal val imagePicker = ImagePicker()

    private val therapyListAdapter = TherapyListAdapter()
    /**
     * Built once at construction by copying each therapy of the edited reminder, field by field,
     * into a mutable request. With no reminder or no therapy list, it starts with one blank row
     * with dose 1.0 and the default unit, so the editor never opens empty.
     */
    private val therapyRequestList = reminder?.therapy?.map {
        TherapyRequest(
            medicine = it.medicine,
            dose = it.dose,
            unit = it.unit,
            photo = it.photo
        )
    }?.toMutableList() ?: mutableListOf(TherapyRequest("", 1.0, "粒", null))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reminder_multi_therapy)

        val myToolbar = findViewById<Toolbar>(R.id.reminder_multi_therapy_toolbar)
        setSupportActionBar(myToolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        initViews()
    }

    private fun initViews() {
        // Medicine-name suggestions shared by every row's medicine field, read from the companion
        // list.
        medicineListAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_dropdown_item_1line,
            medicines
        )

        recycler_therapy_editor.adapter = therapyListAdapter

        btn_add_therapy.setOnClickListener {
            addTherapyAndRefresh()
        }

        picker_time.setIs24HourView(true)

        // The picker shows 1 to 6, and the submitted interval is its value plus one, so intervals
        // 2 to 7 are reachable; for example, picker 3 submits interval 4.
        picker_interval.run {
            minValue = 1
            maxValue = 6
            value = 1
        }

        // Asynchronous. On return it shows the remaining free SMS count and, if the account has a
        // non-blank phone, offers that phone as the only suggestion for the phone field, opened on
        // tap or focus.
        Repo.fetchUserInfo(this) {
            txt_remaining_sms.text = "还剩${it.sms}条免费短信"

            it.phone.run {
                if (isNullOrBlank()) return@run

                edit_phone.setAdapter(
                    ArrayAdapter(
                        this@ReminderMultiTherapyActivity,
                        android.R.layout.simple_dropdown_item_1line,
                        arrayOf(this)
                    )
                )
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

        // Add mode: noon by default, push and everyday preselected, and only the add button
        // visible.
        if (reminder == null) {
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
            val (hour, minute) = reminder!!.reminderTimeToPair()
            picker_time.currentHour = hour
            picker_time.currentMinute = minute
            // Way code 0 means push and 1 means SMS, matching how the handlers build the list; the
            // phone is filled in only when SMS is among the ways.
            cb_push.isChecked = reminder?.ways!!.contains(0)

            if (reminder?.ways!!.contains(1)) {
                cb_sms.isChecked = true
                edit_phone.setText(reminder?.phone)
            }

            // Interval 1 means everyday. Any other value selects interval mode and maps back to
            // picker value interval minus one; for example, a stored 4 shows 3.
            when (reminder?.interval!!) {
                1 -> {
                    cb_everyday.isChecked = true
                }
                else -> {
                    cb_interval.isChecked = true
                    picker_interval.value = reminder?.interval!!.minus(1)
                }
            }

            btn_edit_reminder.setOnClickListener {
                handleUpdateReminder()
            }

            btn_delete_reminder.setOnClickListener {
                handleDeleteReminder()
            }

            // Edit mode keeps the edit and delete buttons and hides add.
            btn_add_reminder.visibility = View.GONE
        }
    }

    /**
     * Offers camera (choice 0) or gallery (any other choice). Only the cropped result reaches
     * successCallback, as the path of the crop URI; the uncropped-pick callback does nothing.
     */
    internal fun pickImage(successCallback: (String) -> Unit) {
        AlertDialog.Builder(this)
            .setItems(arrayOf("拍照", "从相册中选取图片")) { _, which ->
                val callback = object : ImagePicker.Callback() {
                    override fun onCropImage(imageUri: Uri) {
                        successCallback(imageUri.path!!)
                    }

                    // The crop is fixed: square shape, 1:1 ratio, resized to 600 by 600, single
                    // touch and no guidelines.
                    override fun cropConfig(builder: CropImage.ActivityBuilder) {
                        builder
                            .setMultiTouchEnabled(false)
                            .setGuidelines(CropImageView.Guidelines.OFF)
                            .setCropShape(CropImageView.CropShape.RECTANGLE)
                            .setRequestedSize(600, 600)
                            .setAspectRatio(1, 1)
                    }

                    override fun onPickImage(imageUri: Uri) {}
                }
                when (which) {
                    0 -> imagePicker.startCamera(this, callback)
                    else -> imagePicker.startGallery(this, callback)
                }
            }
            .show()
    }

    /**
     * Reads the screen state at click time; with both boxes checked, ways is [0, 1]. If validation
     * fails, a dialog shows and the activity stays open; on success it posts AddReminderEvent and
     * finishes.
     */
    private fun handleAddReminder() {
        val ways = mutableListOf<Int>()
        if (cb_push.isChecked) {
            ways.add(0)
        }
        if (cb_sms.isChecked) {
            ways.add(1)
        }
        val phone = edit_phone.text.toString()
        val interval = if (cb_interval.isChecked) {
            picker_interval.value + 1
        } else {
            1
        }
        // Barcode is copied from each request, while instruction is always null in the submitted
        // therapy.
        val submittedTherapyList = therapyRequestList.map {
            Therapy(medicine = it.medicine, dose = it.dose, unit = it.unit, photo = it.photo, barcode = it.barcode, instruction = null)
        }.toList()

        println("submittedTherapyList: $submittedTherapyList")
        if (!validateInput(submittedTherapyList, ways, phone)) {
            return
        }

        ReminderRequest(
            hour = picker_time.currentHour,
            minute = picker_time.currentMinute,
            therapy = submittedTherapyList,
            ways = ways,
            interval = interval,
            phone = phone
        ).run {
            EventBus.getDefault().post(AddReminderEvent(this))
        }

        finish()
    }

    /**
     * Same collection and validation as handleAddReminder, but posts UpdateReminderEvent keyed by
     * the edited reminder's ordinal. Its button is wired only in edit mode, where reminder is
     * non-null.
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
        val interval = if (cb_interval.isChecked) {
            picker_interval.value + 1
        } else {
            1
        }
        val submittedTherapyList = therapyRequestList.map {
            Therapy(medicine = it.medicine, dose = it.dose, unit = it.unit, photo = it.photo, barcode = it.barcode, instruction = null)
        }.toList()

        println("submittedTherapyList: $submittedTherapyList")
        if (!validateInput(submittedTherapyList, ways, phone)) {
            return
        }

        ReminderRequest(
            hour = picker_time.currentHour,
            minute = picker_time.currentMinute,
            therapy = submittedTherapyList,
            ways = ways,
            interval = interval,
            phone = phone
        ).run {
            EventBus.getDefault().post(
                UpdateReminderEvent(
                    reminderId = reminder!!.ordinal,
                    reminderRequest = this
                )
            )
        }

        finish()
    }

    /**
     * No confirmation or validation: it posts the deletion keyed by ordinal and closes.
     */
    private fun handleDeleteReminder() {
        EventBus.getDefault().post(
            DeleteReminderEvent(
                id = reminder!!.ordinal
            )
        )

        finish()
    }

    /**
     * Checks run in order and stop at the first failure, so only one message shows at a time: a
     * therapy with an empty medicine name, then no way chosen, then SMS chosen with a phone that
     * fails isPhoneNumber. The phone is checked only when SMS is selected.
     */
    private fun validateInput(
        submittedTherapyList: List<Therapy>,
        ways: MutableList<Int>,
        phone: String
    ): Boolean {
        if (submittedTherapyList.any { it.medicine.isEmpty() }) {
            alertMessageDialog(this, "请填写药名")
            return false
        } else if (ways.isEmpty()) {
            alertMessageDialog(this, "请选择提醒方式")
            return false
        } else if (ways.contains(1) && !isPhoneNumber(phone)) {
            alertMessageDialog(this, "请检查手机号")
            return false
        }

        return true
    }

    /**
     * These two click handlers keep the boxes mutually exclusive. The tapped box always ends up
     * checked, even if it was tapped while already checked.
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
     * Reassigning the same adapter makes the RecyclerView rebind every row, so the new blank row
     * appears.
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
     * Only non-null arguments are applied. getOrNull turns a stale or negative position, such as
     * -1 from adapterPosition, into a no-op instead of an exception.
     */
    private fun updateTherapy(index: Int, medicine: String? = null, dose: Double? = null) {
        medicine?.run {
            therapyRequestList.getOrNull(index)?.medicine = this
        }
        dose?.run {
            therapyRequestList.getOrNull(index)?.dose = this
        }
        println("update is done, index: $index, therapyList: $therapyRequestList")
    }

    /**
     * At least one row always remains; with a single row, the delete request only shows a message.
     */
    internal fun removeTherapyAndRefresh(index: Int) {
        if (therapyRequestList.size == 1) {
            alertMessageDialog(this, MSG_MIN_THERAPY_LIMIT)
            return
        }
        therapyRequestList.removeAt(index)
        therapyListAdapter.notifyDataSetChanged()
        println("remove is done, index: $index, therapyList: $therapyRequestList")
    }

    /**
     * Forwarding is needed so the picker receives camera, gallery and crop results and its
     * callback fires.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imagePicker.onActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * Forwarded so the picker can continue camera or gallery access after the user answers a
     * permission request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        imagePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    inner class TherapyListAdapter : RecyclerView.Adapter<TherapyListAdapter.ViewHolder>() {

        inner class ViewHolder(
            itemView: View
        ) : RecyclerView.ViewHolder(itemView) {
            val editMedicine: AutoCompleteTextView = itemView.findViewById(R.id.edit_medicine)
            val editDose: EditText = itemView.findViewById(R.id.edit_dose)
            val imgBtnMedicinePhoto: ImageButton = itemView.findViewById(R.id.img_btn_medicine_photo)
            val btnDeleteTherapy: ImageButton = itemView.findViewById(R.id.btn_delete_therapy)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_therapy_editor,
                    parent,
                    false
                )
            )
        }

        /**
         * Text watchers stay on a recycled view, so they write to the row the view holds now, through
         * updateTherapy, which tolerates positions that are no longer valid.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The row is rendered from the current list state, and its edits flow back into the
            // same list.
            val therapyRequest = therapyRequestList[position]

            holder.editMedicine.run {
                setText(therapyRequest.medicine)
                setAdapter(medicineListAdapter)
                setOnClickListener {
                    holder.editMedicine.showDropDown()
                }
                setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        holder.editMedicine.showDropDown()
                    }
                }
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        updateTherapy(holder.adapterPosition, medicine = s.toString())
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }
                })
            }
            holder.editDose.run {
                setText(therapyRequest.doseStr)
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Reads the field's whole text. Empty or unparsable text stores 1.0; for
                        // example, "" gives 1.0 and "0.5" gives 0.5.
                        updateTherapy(holder.adapterPosition, dose = text.toString().toDoubleOrNull() ?: 1.0)
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }
                })
            }
            // Rows without a photo show the layout's camera picture, also in a recycled view.
            if (therapyRequest.photo.isNullOrBlank()) Glide.with(instance).load(R.drawable.ic_camera).into(holder.imgBtnMedicinePhoto)
            // Only a non-blank photo string is loaded, complementing the camera placeholder above.
            therapyRequest.photo?.run {
                if (isBlank()) return@run
                Glide.with(instance)
                    .load(this)
                    .into(holder.imgBtnMedicinePhoto)
            }
            // A newly cropped photo path is written into the request captured for this row and
            // shown straight from the file.
            holder.imgBtnMedicinePhoto.setOnClickListener {
                pickImage {
                    therapyRequest.photo = it
                    holder.imgBtnMedicinePhoto.setImageURI(Uri.fromFile(File(it)))
                }
            }
            holder.btnDeleteTherapy.setOnClickListener {
                removeTherapyAndRefresh(position)
            }
        }

        /**
         * The count follows the list size, so adding or removing requests changes the number of
         * rows after a refresh.
         */
        override fun getItemCount(): Int {
            return therapyRequestList.size
        }
    }
}

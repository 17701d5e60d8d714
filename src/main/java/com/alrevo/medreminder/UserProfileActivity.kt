/*
 * Shows and edits the signed-in user's basic profile. onStart fetches the profile through Repo,
 * and refreshBasicProfile stores it in userBasicProfile and fills the text views. Each editable
 * panel opens a picker, text or date dialog. The dialog's result goes to handleUpdateBasicProfile,
 * which builds a request for the changed field, posts a bonus point code and sends the update.
 * When the update's callback runs, the profile is fetched again and redrawn. Most panel handlers
 * depend on userBasicProfile, so they need the first fetch to have completed.
 */
package com.alrevo.medreminder

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alrevo.medreminder.model.BasicProfileRequest
import com.alrevo.medreminder.model.BasicProfileResponse
import com.alrevo.medreminder.model.BonusPointRepo
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.util.yearMonthDayToStr
import com.google.android.material.bottomsheet.BottomSheetDialog

class UserProfileActivity : BaseActivity() {
    /**
     * Assigned only in refreshBasicProfile, so it always holds the last fetched response; the
     * dialogs take their initial values from it.
     */
    private lateinit var userBasicProfile: BasicProfileResponse

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, UserProfileActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)

        setSupportActionBar(findViewById(R.id.user_profile_toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        initViews()
    }

    /**
     * The fetch runs in onStart rather than onCreate, so it repeats each time the screen becomes
     * visible again, for example after returning from BindPhoneActivity, and a newly bound phone
     * appears.
     */
    override fun onStart() {
        super.onStart()
        Repo.fetchBasicProfile(this) {
            refreshBasicProfile(it)
        }
    }

    private fun initViews() {
        // These handlers read userBasicProfile, which stays unassigned until the first fetch in
        // onStart completes; a tap before then does nothing.
        findViewById<LinearLayout>(R.id.panel_is_patient).setOnClickListener {
            if (!::userBasicProfile.isInitialized) return@setOnClickListener
            val labels = arrayOf("普通用户", "我是患者")
            // The picker uses indices 0 and 1, and a pick of 1 becomes isPatient = true; a null
            // isPatient leaves the picker at its default position.
            showPickerDialog("你是否是患者", labels, 0, userBasicProfile.isPatient?.let { if (it) 1 else 0 }) {
                handleUpdateBasicProfile(isPatient = it == 1)
            }
        }
        findViewById<LinearLayout>(R.id.panel_gender).setOnClickListener {
            if (!::userBasicProfile.isInitialized) return@setOnClickListener
            val labels = arrayOf("男", "女")
            // gender is stored 1-based, picker indices are 0-based
            showPickerDialog("性别", labels, 0, userBasicProfile.gender?.let { it - 1 }) {
                handleUpdateBasicProfile(gender = it + 1)
            }
        }
        findViewById<LinearLayout>(R.id.panel_height).setOnClickListener {
            if (!::userBasicProfile.isInitialized) return@setOnClickListener
            // This builds one label per centimetre from 40 to 220, 181 in all; with minValue 40,
            // the picker value equals the height. For example, value 170 shows the label at index
            // 130, which is "170cm", and is sent unchanged as height.
            val labels = (40..220).map { "${it}cm" }.toTypedArray()
            showPickerDialog("身高", labels, 40, userBasicProfile.height) {
                handleUpdateBasicProfile(height = it)
            }
        }
        findViewById<LinearLayout>(R.id.panel_name).setOnClickListener {
            if (!::userBasicProfile.isInitialized) return@setOnClickListener
            showInputDialog("姓名", "请输入您的姓名", userBasicProfile.name) {
                handleUpdateBasicProfile(name = it)
            }
        }
        findViewById<LinearLayout>(R.id.panel_birthday).setOnClickListener {
            // DatePickerDialog reports months 0-based, hence month + 1; this panel does not read
            // userBasicProfile, so it works before the first fetch.
            val listener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
                handleUpdateBasicProfile(birthday = yearMonthDayToStr(year, month + 1, day))
            }
            // The dialog always opens on 1990, month 0, day 1, not on the stored birthday.
            DatePickerDialog(this, listener, 1990, 0, 1).show()
        }
        findViewById<LinearLayout>(R.id.panel_bind_phone).setOnClickListener {
            BindPhoneActivity.start(this)
        }
        findViewById<LinearLayout>(R.id.panel_change_pwd).setOnClickListener {
            ChangePwdActivity.start(this)
        }
    }

    /**
     * A null field leaves its text view unchanged, so a value the server returns as null keeps
     * whatever text was shown before.
     */
    fun refreshBasicProfile(response: BasicProfileResponse) {
        userBasicProfile = response

        userBasicProfile.isPatient?.let {
            findViewById<TextView>(R.id.txt_is_patient)
                .text = if (it) "我是患者" else "普通用户"
        }
        userBasicProfile.gender?.let {
            // Any gender other than 1 shows the second label.
            findViewById<TextView>(R.id.txt_gender).text = if(it == 1) "男" else "女"
        }
        userBasicProfile.height?.let {
            findViewById<TextView>(R.id.txt_height).text = "${it}cm"
        }
        userBasicProfile.name?.let {
            findViewById<TextView>(R.id.txt_name).text = it
        }
        userBasicProfile.phone?.let {
            findViewById<TextView>(R.id.txt_bind_phone).text = it
        }
        userBasicProfile.birthday?.let {
            findViewById<TextView>(R.id.txt_birthday).text = it
        }
    }

    private fun showPickerDialog(
        title: String,
        items: Array<String>,
        minValue: Int,
        value: Int?,
        onPickValue: (Int) -> Unit
    ) {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_bottom_sheet, null)
        val titleView: TextView = view.findViewById(R.id.txt_dialog_title)
        val picker: NumberPicker = view.findViewById(R.id.dialog_picker)
        val cancelButton: Button = view.findViewById(R.id.btn_dialog_cancel)
        val doneButton: Button =  view.findViewById(R.id.btn_dialog_done)

        titleView.text = title
        picker.displayedValues = items
        picker.minValue = minValue
        // The picker's range holds exactly one value per label. For gender, 2 labels with minValue
        // 0 give the range 0..1; for height, 181 labels with minValue 40 give 40..220.
        picker.maxValue = items.size - 1 + minValue
        if (value != null) {
            picker.value = value
        }

        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        doneButton.setOnClickListener {
            // Done passes the picker's current value; cancel, or dismissing the sheet another way,
            // never calls onPickValue.
            onPickValue(picker.value)
            dialog.dismiss()
        }
        dialog.setContentView(view)
        dialog.show()
    }

    private fun showInputDialog(
        title: String,
        hint: String,
        value: String?,
        onInputCompleted: (String) -> Unit
    ) {
        val dialog = AlertDialog.Builder(this).create()
        val view = layoutInflater.inflate(R.layout.dialog_input, null)
        val titleView: TextView = view.findViewById(R.id.txt_dialog_input_title)
        val text: EditText = view.findViewById(R.id.edit_dialog_input)
        val cancelButton: Button = view.findViewById(R.id.btn_dialog_input_cancel)
        val doneButton: Button =  view.findViewById(R.id.btn_dialog_input_done)

        titleView.text = title
        text.hint = hint
        if (value != null) {
            text.setText(value)
        }

        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        doneButton.setOnClickListener {
            // The text is passed as a string even when it is empty, so an empty field still sets
            // name in the request.
            onInputCompleted(text.text.toString())
            dialog.dismiss()
        }
        dialog.setView(view)
        dialog.show()
    }

    private fun handleUpdateBasicProfile(
        isPatient: Boolean? = null,
        name: String? = null,
        gender: Int? = null,
        birthday: String? = null,
        height: Int? = null
    ) {
        // The user id is the first element of the pair returned by getUserAndBox.
        val userId = Persistence.getUserAndBox(this).first
        val request = BasicProfileRequest(userId)
        // Each non-null argument fills one request field and posts its own bonus point code.
        // Callers pass a single argument, so each edit posts one code. These posts are made before
        // the update is sent and do not wait for its result.
        if (isPatient != null) {
            request.patient = isPatient
            BonusPointRepo.postAddPoint(this, 104)
        }
        if (name != null) {
            request.name = name
            BonusPointRepo.postAddPoint(this, 105)
        }
        if (gender != null) {
            request.gender = gender
            BonusPointRepo.postAddPoint(this, 106)
        }
        if (birthday != null) {
            request.birthday = birthday
            BonusPointRepo.postAddPoint(this, 107)
        }
        if (height != null) {
            request.height = height
            BonusPointRepo.postAddPoint(this, 108)
        }
        // The profile is re-fetched after the update instead of patching userBasicProfile locally,
        // so the screen shows what Repo returns.
        Repo.postUpdateBasicProfile(this, request) {
            Repo.fetchBasicProfile(this) {
                refreshBasicProfile(it)
            }
        }
    }
}

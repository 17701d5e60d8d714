/*
 * Shows a month calendar marked with coloured dots for medication records, and below it the
 * selected day's health entries (blood pressure, temperature, weight, heart rate, mood, symptom),
 * which the user edits through dialogs. onActivityCreated wires the click handlers and loads all
 * records, grouped by a "yyyy-MM" key and then by an unpadded day-of-month key. Once they arrive,
 * showViews sets up the calendar, and month changes draw dots from those records. Selecting a date
 * sets selectedDate and loads that day's health data into dayHealth, which refreshDayHealth
 * renders. Every edit goes through handleUpdateDayHealth, which posts only the changed fields and
 * then refetches the day.
 */
package com.alrevo.medreminder.fragment

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.alrevo.medreminder.DiaryEditActivity
import com.alrevo.medreminder.HealthStatsActivity
import com.alrevo.medreminder.R
import com.alrevo.medreminder.RecordActivity
import com.alrevo.medreminder.model.BonusPointRepo
import com.alrevo.medreminder.model.DayHealthRequest
import com.alrevo.medreminder.model.DayHealthResponse
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.model.Record
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.util.alertMessageDialog
import com.alrevo.medreminder.util.dateToStr
import com.alrevo.medreminder.util.dateToYearMonthDay
import com.alrevo.medreminder.util.toastMessage
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import jp.co.recruit_mp.android.lightcalendarview.LightCalendarView
import jp.co.recruit_mp.android.lightcalendarview.MonthView
import jp.co.recruit_mp.android.lightcalendarview.accent.DotAccent
import kotlinx.android.synthetic.main.fragment_calendar.*

class CalendarFragment : BaseFragment() {

    // Records keyed first by yearMonthToStr output, e.g. "2019-03", then by day number as text,
    // e.g. "7"; stays null until the fetch succeeds, and showViews does nothing while it is null.
    private var recordsMonthly: Map<String, Map<String, List<Record>>>? = null
    // Latest health response for selectedDate; it is cleared on each date change, so dialogs
    // opened before the new response arrives fall back to their defaults.
    private var dayHealth: DayHealthResponse? = null
    private val formatter: SimpleDateFormat = SimpleDateFormat("yyyy MMMM", Locale.getDefault())
    private var selectedDate: Date = Date()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_calendar, container, false)
    }

    // Runs in a set order: the refresh indicator is shown while loading, but pull-to-refresh is
    // disabled; the click listeners are attached before any data is fetched.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        swipe_calendar.isEnabled = false
        initViews()
        fetchRecords()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reloads health data for the selected day each time the fragment is shown again.
        if (!hidden) fetchHealth()
    }

    // showViews is also passed as the first callback; if that runs while recordsMonthly is still
    // null, showViews only hides the refresh indicator.
    private fun fetchRecords() {
        swipe_calendar.isRefreshing = true
        Repo.fetchRecordsMonthly(activity!!, { showViews() }) {
            recordsMonthly = it
            showViews()
        }
    }

    private fun fetchHealth() = Repo.fetchDayHealth(activity!!, selectedDate) { refreshDayHealth(it) }

    // While the indicator is still on, the two monthCurrent assignments below make onMonthSelected
    // redraw the dots but not select a date.
    private fun showViews() {
        if (recordsMonthly == null) {
            swipe_calendar.isRefreshing = false
            return
        }
        initCalendar()
        // Move to the previous month and back to the current one
        val calendar = Calendar.getInstance()
        // Moving one month back and then forward again sets the current month as a real change
        // after the listener is attached, instead of reassigning the same value.
        calendar.add(Calendar.MONTH, -1)
        calendar_view.monthCurrent = calendar.time
        calendar.add(Calendar.MONTH, 1)
        calendar_view.monthCurrent = calendar.time
        swipe_calendar.isRefreshing = false
        Thread.sleep(300)
        content.visibility = View.VISIBLE
    }

    // The browsable range runs from January 2017, keeping today's day-of-month, up to the current
    // month; it opens on today.
    private fun initCalendar() {
        calendar_view.apply {
            val dateCalendar = Calendar.getInstance()
            dateCalendar.set(Calendar.YEAR, 2017)
            dateCalendar.set(Calendar.MONTH, Calendar.JANUARY)
            monthFrom = dateCalendar.time
            monthTo = Calendar.getInstance().time
            monthCurrent = Calendar.getInstance().time
        }

        calendar_view.setOnStateUpdatedListener(object : LightCalendarView.OnStateUpdatedListener {
            // After swipe setup is done, every month change selects monthCurrent, so the health
            // panel follows the month being viewed.
            override fun onMonthSelected(date: Date, view: MonthView) {
                refreshMonthView(view)
                if (!swipe_calendar.isRefreshing) {
                    calendar_view.setSelectedDate(calendar_view.monthCurrent)
                }
            }

            override fun onDateSelected(date: Date) {
                selectedDate = date
                // Cleared before the fetch so stale values from the previous day are not used as
                // dialog defaults.
                dayHealth = null
                Repo.fetchDayHealth(activity!!, date) { refreshDayHealth(it) }
            }
        })
    }

    // The header is updated at once. The dots are built 200 ms later on the main looper, from the
    // records stored under the month's "yyyy-MM" key; a month with no records gets an empty accent
    // map.
    private fun refreshMonthView(view: MonthView) {
        txt_yearmonth.text = formatter.format(calendar_view.monthCurrent)
        val ymd = dateToYearMonthDay(calendar_view.monthCurrent)
        val yearMonth = yearMonthToStr(ymd.first, ymd.second)
        Handler().postDelayed({
            val recordsMonth: Map<String, List<Record>> = recordsMonthly?.get(yearMonth) ?: emptyMap()
            val dateCalendar = Calendar.getInstance()
            dateCalendar.time = view.month
            val accents = HashMap<Date, List<DotAccent>>()
            for (day in recordsMonth.keys) {
                // The calendar is reused across days: only the day changes, and the month comes
                // from view.month.
                dateCalendar.set(Calendar.DAY_OF_MONTH, day.toInt())
                val dotAccentList = ArrayList<DotAccent>()
                val records = recordsMonth[day] ?: emptyList()
                // With more than 4 records a day, show only one dot per ordinal
                val isDense = records.size > 4
                val ordinalSaved = ArrayList<Int>()
                for (record in records) {
                    val ordinal = record.narrative.second
                    if (!isDense || !ordinalSaved.contains(ordinal)) {
                        // The accent key joins the date text with the record's ordinal, so two
                        // records of the same day that share an ordinal get the same key.
                        dotAccentList.add(DotAccent(10f, ordinal, dateCalendar.time.toString() + record.ordinal))
                        ordinalSaved.add(ordinal)
                    }
                }
                accents[dateCalendar.time] = dotAccentList
            }
            view.accents = accents
        }, 200)
    }

    private fun initViews() {
        txt_health_stats.setOnClickListener {
            // The stats screen opens for the month shown on the calendar, not the month of
            // selectedDate.
            val ymd = dateToYearMonthDay(calendar_view.monthCurrent)
            val year = ymd.first
            val month = ymd.second
            HealthStatsActivity.start(activity!!, year, month)
        }

        panel_medication_record.setOnClickListener {
            val ymd = dateToYearMonthDay(selectedDate)
            val year = ymd.first
            val month = ymd.second
            val day = ymd.third
            val yearMonth = yearMonthToStr(year, month)
            val recordsOfMonth: Map<String, List<Record>>? = recordsMonthly?.get(yearMonth)
            // Day keys are unpadded, so the 5th is looked up as "5", matching the toInt parse used
            // when drawing dots.
            val recordsOfDay: List<Record>? = recordsOfMonth?.get(day.toString())
            if (recordsOfDay != null) RecordActivity.start(activity!!, recordsOfDay, selectedDate)
            else alertMessageDialog(activity!!, "当天没有服药记录")
        }
        panel_bp.setOnClickListener {
            showBpPickerDialog()
        }
        panel_temp.setOnClickListener {
            val temp = dayHealth?.temperature?.toString()
            // Decimal input; text that does not parse gives null, so the field is left out, but
            // the update is still posted.
            showInputDialog("体温", "请输入您的体温", temp, true) { handleUpdateDayHealth(temperature = it.toFloatOrNull()) }
        }
        panel_weight.setOnClickListener {
            val weight = dayHealth?.weight?.toString()
            showInputDialog("体重", "请输入您的体重", weight, true) { handleUpdateDayHealth(weight = it.toFloatOrNull()) }
        }
        panel_heartrate.setOnClickListener {
            // Opens at 80 until the day has a stored heart rate.
            showPickerDialog("心率", 50, 180, (dayHealth?.heartRate ?: 80)) {
                handleUpdateDayHealth(heartRate = it)
            }
        }
        panel_symptom.setOnClickListener {
            showInputDialog("症状", "请输入您的症状", dayHealth?.symptom) { handleUpdateDayHealth(symptom = it) }
        }
        btn_mood_1.setOnClickListener { handleUpdateDayHealth(mood = 1) }
        btn_mood_2.setOnClickListener { handleUpdateDayHealth(mood = 2) }
        btn_mood_3.setOnClickListener { handleUpdateDayHealth(mood = 3) }
        btn_mood_4.setOnClickListener { handleUpdateDayHealth(mood = 4) }
        btn_mood_5.setOnClickListener { handleUpdateDayHealth(mood = 5) }
        panel_diary.setOnClickListener {
            DiaryEditActivity.start(activity!!, selectedDate, dayHealth?.diary)
        }
    }

    // Applies the mood tint and toast at once, before the server replies. Blood pressure is sent
    // only when both sp and dp are given. The request is dated by selectedDate, and the day is
    // refetched only after the post returns. A 3-point bonus is posted on every call, whichever
    // field changed, without waiting for the update.
    private fun handleUpdateDayHealth(sp: Int? = null, dp: Int? = null, heartRate: Int? = null,
                                      weight: Float? = null, temperature: Float? = null,
                                      mood: Int? = null, symptom: String? = null) {
        if (mood != null) {
            refreshMoodIcon(mood)
            when (mood) {
                1 -> toastMessage(activity!!, "非常开心！")
                2 -> toastMessage(activity!!, "心情愉悦")
                3 -> toastMessage(activity!!, "心情一般")
                4 -> toastMessage(activity!!, "不高兴")
                5 -> toastMessage(activity!!, "难过想哭")
            }
        }
        // Only the first element of the stored user pair is used as the request's user id.
        val userId = Persistence.getUserAndBox(activity!!).first
        val request = DayHealthRequest(userId, dateToStr(selectedDate))
        if (sp != null && dp != null) {
            request.sp = sp
            request.dp = dp
        }
        if (heartRate != null) {
            request.heartRate = heartRate
        }
        if (weight != null) {
            request.weight = weight
        }
        if (temperature != null) {
            request.temperature = temperature
        }
        if (mood != null) {
            request.mood = mood
        }
        if (symptom != null) {
            request.symptom = symptom
        }
        Repo.postUpdateHealth(activity!!, request) {
            Repo.fetchDayHealth(activity!!, selectedDate) { refreshDayHealth(it) }
        }
        BonusPointRepo.postAddPoint(activity!!, 3)
    }

    // Internal, not private, so code outside this class can push a fresh response into the panel.
    // Missing values become empty text, which clears what the previous day showed.
    internal fun refreshDayHealth(response: DayHealthResponse) {
        dayHealth = response
        txt_bp.text = if (dayHealth?.sp != null && dayHealth?.dp != null)
            "收缩压" + dayHealth?.sp + "，舒张压" + dayHealth?.dp else ""
        txt_temp.text = if (dayHealth?.temperature != null) dayHealth?.temperature.toString() + "℃" else ""
        txt_weight.text = if (dayHealth?.weight != null) dayHealth?.weight.toString() + "kg" else ""
        txt_heartrate.text = if (dayHealth?.heartRate != null) dayHealth?.heartRate.toString() else ""
        refreshMoodIcon(dayHealth?.mood)
        txt_symptom.text = dayHealth?.symptom ?: ""
    }

    // Clears all five tints first, so at most one icon stays tinted; null or a value outside 1..5
    // leaves all untinted.
    private fun refreshMoodIcon(index: Int?) {
        ImageViewCompat.setImageTintList(btn_mood_1, null)
        ImageViewCompat.setImageTintList(btn_mood_2, null)
        ImageViewCompat.setImageTintList(btn_mood_3, null)
        ImageViewCompat.setImageTintList(btn_mood_4, null)
        ImageViewCompat.setImageTintList(btn_mood_5, null)
        if (index != null) {
            val color = ContextCompat.getColor(activity!!, R.color.colorPrimary)
            val colorTint = ColorStateList.valueOf(color)
            when (index) {
                1 -> ImageViewCompat.setImageTintList(btn_mood_1, colorTint)
                2 -> ImageViewCompat.setImageTintList(btn_mood_2, colorTint)
                3 -> ImageViewCompat.setImageTintList(btn_mood_3, colorTint)
                4 -> ImageViewCompat.setImageTintList(btn_mood_4, colorTint)
                5 -> ImageViewCompat.setImageTintList(btn_mood_5, colorTint)
            }
        }
    }

    // Done passes the raw text, even when empty, to the callback; Cancel dismisses without calling
    // it. The caller's current value, if any, is prefilled.
    private fun showInputDialog(title: String, hint: String, value: String?, isNumber: Boolean = false,
                                onInputCompleted: (String) -> Unit) {
        val dialog = AlertDialog.Builder(activity!!).create()
        val dialogView = layoutInflater.inflate(R.layout.dialog_input, null)
        val tvTitle: TextView = dialogView.findViewById(R.id.txt_dialog_input_title)
        val etInputValue: EditText = dialogView.findViewById(R.id.edit_dialog_input)
        if (isNumber) etInputValue.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        val btnCancel: Button = dialogView.findViewById(R.id.btn_dialog_input_cancel)
        val btnDone: Button = dialogView.findViewById(R.id.btn_dialog_input_done)
        tvTitle.text = title
        etInputValue.hint = hint
        if (value != null) {
            etInputValue.setText(value)
        }
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnDone.setOnClickListener {
            onInputCompleted(etInputValue.text.toString())
            dialog.dismiss()
        }
        dialog.setView(dialogView)
        dialog.show()
    }

    // The picker is limited to minValue..maxValue; with a null value it keeps the NumberPicker's
    // own starting position.
    private fun showPickerDialog(title: String, minValue: Int, maxValue: Int,
                                 value: Int?, onPickValue: (Int) -> Unit) {
        val dialog = BottomSheetDialog(activity!!)
        val dialogView = layoutInflater.inflate(R.layout.dialog_bottom_sheet, null)
        val tvTitle: TextView = dialogView.findViewById(R.id.txt_dialog_title)
        val picker: NumberPicker = dialogView.findViewById(R.id.dialog_picker)
        val btnCancel: Button = dialogView.findViewById(R.id.btn_dialog_cancel)
        val btnDone: Button = dialogView.findViewById(R.id.btn_dialog_done)
        tvTitle.text = title
        picker.minValue = minValue
        picker.maxValue = maxValue
        if (value != null) picker.value = value
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnDone.setOnClickListener {
            onPickValue(picker.value)
            dialog.dismiss()
        }
        dialog.setContentView(dialogView)
        dialog.show()
    }

    // Systolic runs 60..240 with default 140, and diastolic runs 30..160 with default 90, when the
    // day has no reading. Done always sends both values together, which handleUpdateDayHealth
    // requires.
    private fun showBpPickerDialog() {
        val dialog = BottomSheetDialog(activity!!)
        val dialogView = layoutInflater.inflate(R.layout.dialog_bottom_sheet_bp, null)
        val pickerSp: NumberPicker = dialogView.findViewById(R.id.picker_sp)
        val pickerDp: NumberPicker = dialogView.findViewById(R.id.picker_dp)
        val btnCancel: Button = dialogView.findViewById(R.id.btn_bp_cancel)
        val btnDone: Button = dialogView.findViewById(R.id.btn_bp_done)
        pickerSp.minValue = 60
        pickerSp.maxValue = 240
        pickerSp.value = dayHealth?.sp ?: 140
        pickerDp.minValue = 30
        pickerDp.maxValue = 160
        pickerDp.value = dayHealth?.dp ?: 90
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnDone.setOnClickListener {
            handleUpdateDayHealth(sp = pickerSp.value, dp = pickerDp.value)
            dialog.dismiss()
        }
        dialog.setContentView(dialogView)
        dialog.show()
    }

    // Pads single-digit months: (2019, 3) gives "2019-03" and (2019, 11) gives "2019-11".
    private fun yearMonthToStr(year: Int, month: Int) = "$year-${if (month < 10) "0$month" else "" + month}"
}

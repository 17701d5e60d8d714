/*
 * Stand-in for LightCalendarView (jp.co.recruit_mp.android.lightcalendarview), which no registry
 * serves: one month as a grid of days, weeks starting on Sunday, with the accents of each day drawn
 * as dots under its number and the selected day circled. A tap selects the day.
 */
package jp.co.recruit_mp.android.lightcalendarview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import jp.co.recruit_mp.android.lightcalendarview.accent.Accent
import jp.co.recruit_mp.android.lightcalendarview.accent.DotAccent
import java.util.Calendar
import java.util.Date

@SuppressLint("ViewConstructor")
class MonthView(context: Context, private val calendarView: LightCalendarView, var month: Date) : View(context) {
    var accents: Map<Date, Collection<Accent>> = emptyMap()
        set(value) {
            field = value
            invalidate()
        }
    internal var selectedDay = 0
        set(value) {
            field = value
            invalidate()
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val firstCell: Int
    private val dayCount: Int

    init {
        val calendar = Calendar.getInstance().apply { time = month; set(Calendar.DAY_OF_MONTH, 1) }
        firstCell = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
        dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /** The date of a day of this month. */
    fun dateOf(day: Int): Date = Calendar.getInstance().apply { time = month; set(Calendar.DAY_OF_MONTH, day) }.time

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, width * 6 / 7)
    }

    /**
     * Draws only the day numbers, the selected circle and dot accents, in weeks that always start
     * on Sunday; the library's month view also shows a row of weekday names and takes its first
     * weekday from the calendar view.
     */
    override fun onDraw(canvas: Canvas) {
        val cell = width / 7f
        val dots = accents.entries.groupBy({ dayOfMonth(it.key) }, { it.value })
        for (day in 1..dayCount) {
            val x = ((firstCell + day - 1) % 7 + 0.5f) * cell
            val y = ((firstCell + day - 1) / 7 + 0.5f) * cell * 6 / 7
            if (day == selectedDay) {
                paint.color = Color.parseColor("#1A7BFF")
                canvas.drawCircle(x, y, cell * 0.4f, paint)
            }
            paint.color = if (day == selectedDay) Color.WHITE else Color.BLACK
            paint.textSize = cell * 0.35f
            canvas.drawText(day.toString(), x, y + paint.textSize / 3, paint)
            val dayDots = dots[day].orEmpty().flatten().filterIsInstance<DotAccent>()
            dayDots.forEachIndexed { i, dot ->
                paint.color = dot.color ?: Color.GRAY
                val spacing = dot.radius * 2.5f
                canvas.drawCircle(x + (i - (dayDots.size - 1) / 2f) * spacing, y + cell * 0.3f, dot.radius / 2, paint)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val cell = width / 7f
            val index = (event.y / (cell * 6 / 7)).toInt() * 7 + (event.x / cell).toInt()
            val day = index - firstCell + 1
            if (day in 1..dayCount) calendarView.setSelectedDate(dateOf(day))
        }
        return true
    }

    internal fun contains(date: Date): Boolean {
        val a = Calendar.getInstance().apply { time = date }
        val b = Calendar.getInstance().apply { time = month }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
    }

    private fun dayOfMonth(date: Date) = if (contains(date)) Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_MONTH) else 0
}

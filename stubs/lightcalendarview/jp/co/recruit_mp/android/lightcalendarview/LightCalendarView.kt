/*
 * Stand-in for LightCalendarView (jp.co.recruit_mp.android.lightcalendarview), which no registry
 * serves: a pager of MonthViews from monthFrom to monthTo, showing monthCurrent. Turning to a month
 * calls onMonthSelected with its view; picking a day, or setSelectedDate, calls onDateSelected.
 */
package jp.co.recruit_mp.android.lightcalendarview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import java.util.Calendar
import java.util.Date

/**
 * The attributes only reach ViewPager here, unlike the library's calendar view, which also reads
 * its own styling attributes from them.
 */
class LightCalendarView(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    interface OnStateUpdatedListener {
        fun onMonthSelected(date: Date, view: MonthView)
        fun onDateSelected(date: Date)
    }

    var monthFrom: Date = Date()
        set(value) {
            field = value
            reload()
        }
    var monthTo: Date = Date()
        set(value) {
            field = value
            reload()
        }
    var monthCurrent: Date
        get() = monthOf(currentItem)
        set(value) {
            val index = monthsBetween(monthFrom, value).coerceIn(0, monthCount - 1)
            if (index == currentItem) selectMonth(index) else currentItem = index
        }

    private var listener: OnStateUpdatedListener? = null
    private val monthViews = mutableMapOf<Int, MonthView>()
    private val monthCount get() = monthsBetween(monthFrom, monthTo) + 1

    init {
        adapter = object : PagerAdapter() {
            override fun getCount() = monthCount
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                monthView(position).also { if (it.parent == null) container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
            override fun getItemPosition(item: Any) = POSITION_NONE
        }
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = selectMonth(position)
        })
    }

    fun setOnStateUpdatedListener(listener: OnStateUpdatedListener) {
        this.listener = listener
    }

    fun setSelectedDate(date: Date) {
        monthViews.values.forEach { it.selectedDay = 0 }
        val index = monthsBetween(monthFrom, date)
        if (index in 0 until monthCount) {
            monthView(index).selectedDay = Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_MONTH)
        }
        listener?.onDateSelected(date)
    }

    private fun selectMonth(index: Int) {
        listener?.onMonthSelected(monthOf(index), monthView(index))
    }

    private fun monthView(index: Int) = monthViews.getOrPut(index) { MonthView(context, this, monthOf(index)) }

    private fun monthOf(index: Int): Date = Calendar.getInstance().apply {
        time = monthFrom
        set(Calendar.DAY_OF_MONTH, 1)
        add(Calendar.MONTH, index)
    }.time

    private fun reload() {
        monthViews.clear()
        adapter?.notifyDataSetChanged()
    }

    private fun monthsBetween(from: Date, to: Date): Int {
        val a = Calendar.getInstance().apply { time = from }
        val b = Calendar.getInstance().apply { time = to }
        return (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH)
    }
}

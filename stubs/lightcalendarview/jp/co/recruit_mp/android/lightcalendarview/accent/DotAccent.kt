/* Stand-in for LightCalendarView (jp.co.recruit_mp.android.lightcalendarview), which no registry serves: a dot under a day. */
package jp.co.recruit_mp.android.lightcalendarview.accent

class DotAccent(var radius: Float, var color: Int? = null, key: Any = Any()) : Accent(key)

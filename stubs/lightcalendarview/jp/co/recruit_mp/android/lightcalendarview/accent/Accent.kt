/* Stand-in for LightCalendarView (jp.co.recruit_mp.android.lightcalendarview), which no registry serves: a mark under a day. */
package jp.co.recruit_mp.android.lightcalendarview.accent

open class Accent(val key: Any)

/*
 * Shows month and year record statistics for a period passed through companion fields. start()
 * writes year and month into the companion before launching, and onStart reads them. The values
 * are therefore shared by every instance and stay set after the screen closes. Both stats panels
 * are hidden in onCreate and made visible only when Repo's callback hands showStats a pair, first
 * for the month and second for the year. Because the fetch runs in onStart, returning to the
 * screen fetches again.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.alrevo.medreminder.model.RecordStats
import com.alrevo.medreminder.model.Repo

class HealthStatsActivity : BaseActivity() {
    companion object {
        var year: Int = 2019
        var month: Int = 12

        fun start(context: Context, year: Int, month: Int) {
            this.year = year
            this.month = month
            context.startActivity(Intent(context, HealthStatsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_stats)
        setSupportActionBar(findViewById<Toolbar>(R.id.health_stats_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // INVISIBLE rather than GONE, so the panels keep their layout space while they stay empty
        // until data arrives.
        findViewById<LinearLayout>(R.id.panel_month_stats).visibility =
            View.INVISIBLE
        findViewById<LinearLayout>(R.id.panel_year_stats).visibility =
            View.INVISIBLE
    }

    override fun onStart() {
        super.onStart()
        Repo.fetchRecordStatsYearAndMonth(this, year, month) {
            showStats(it)
        }
    }

    private fun showStats(recordStatsPair: Pair<RecordStats, RecordStats>) {
        findViewById<LinearLayout>(R.id.panel_month_stats).visibility =
            View.VISIBLE
        findViewById<LinearLayout>(R.id.panel_year_stats).visibility =
            View.VISIBLE

        val monthStats = recordStatsPair.first
        val yearStats = recordStatsPair.second

        // Values are printed through string templates with a percent sign appended, without any
        // rounding or scaling here.
        findViewById<TextView>(R.id.txt_month_ontime_percent).text =
            "${monthStats.ontime}%"
        findViewById<TextView>(R.id.txt_month_normal_percent).text =
            "${monthStats.normal}%"
        findViewById<TextView>(R.id.txt_month_miss_percent).text =
            "${monthStats.missing}%"
        findViewById<TextView>(R.id.txt_month_extra_percent).text =
            "${monthStats.extra}%"
        // Html.fromHtml parses the font tag, so only the surpass figure is drawn in the given
        // color.
        findViewById<TextView>(R.id.txt_month_surpass).text =
            Html.fromHtml("您的服药习惯击败了<font color=\"#1A7BFF\">"
                    + "${monthStats.surpass}%</font>的用户，请继续加油！")

        findViewById<TextView>(R.id.txt_year_ontime_percent).text = "${yearStats.ontime}%"
        findViewById<TextView>(R.id.txt_year_normal_percent).text = "${yearStats.normal}%"
        findViewById<TextView>(R.id.txt_year_miss_percent).text = "${yearStats.missing}%"
        findViewById<TextView>(R.id.txt_year_extra_percent).text = "${yearStats.extra}%"
        findViewById<TextView>(R.id.txt_year_surpass).text =
            Html.fromHtml("您的服药习惯击败了<font color=\"#1A7BFF\">"
                    + "${yearStats.surpass}%</font>的用户，请继续加油！")
    }
}

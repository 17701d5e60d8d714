/*
 * Lists only spent bonus points, that is, the exchange history. As on the full detail screen,
 * onCreate installs an adapter over an empty list, and onStart fetches every point entry from
 * BonusPointRepo. Here the result is first narrowed to negative entries, and then a fresh adapter
 * replaces the old one. Rows reuse the item_bonus_point_detail layout and are always drawn in one
 * color with no sign prefix added.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrevo.medreminder.model.BonusPointDetail
import com.alrevo.medreminder.model.BonusPointRepo
import com.alrevo.medreminder.util.CustomDividerItemDecoration
import kotlin.collections.emptyList

class BonusPointExchangeDetailActivity : BaseActivity() {
    /**
     * Holds the filtered entries; it is empty until the first fetch returns and is replaced on
     * each later onStart.
     */
    private var pointExchangeDetails: List<BonusPointDetail> = emptyList()


    companion object {
        fun start(context: Context) {
            val intent = Intent(context, BonusPointExchangeDetailActivity::class.java)
            context.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bonus_point_exchange_detail)

        setSupportActionBar(findViewById(R.id.bonus_point_exchange_detail_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val rv = findViewById<RecyclerView>(R.id.recycler_exchange_detail)
        rv.adapter = PointExchangeDetailAdapter(pointExchangeDetails)

    }

    override fun onStart() {
        super.onStart()

        BonusPointRepo.fetchPointDetails(this) {
            // Only spent points (negative entries) are exchanges
            pointExchangeDetails = it.filter { p -> p.point < 0 }
            val rv = findViewById<RecyclerView>(R.id.recycler_exchange_detail)
            rv.adapter = PointExchangeDetailAdapter(pointExchangeDetails)

            // The guard keeps a single divider even though onStart, and so this callback, can run
            // repeatedly.
            if (rv.itemDecorationCount == 0) rv.addItemDecoration(CustomDividerItemDecoration(this))

        }
    }

    private inner class PointExchangeDetailAdapter(private val dataSource: List<BonusPointDetail>) :
        RecyclerView.Adapter<PointExchangeDetailAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bonus_point_detail, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val data = dataSource[position]
            val point = data.point
            holder.cause.text = data.cause
            holder.time.text = data.time

            // No "+" branch is needed, because the filter leaves only negative values whose
            // toString already carries the minus, e.g. -20 shows "-20".
            holder.point.text = point.toString()
            holder.point.setTextColor(Color.parseColor("#FA4B4B"))

        }

        override fun getItemCount(): Int {
            return dataSource.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var cause: TextView = itemView.findViewById(R.id.txt_point_cause)
            var time: TextView = itemView.findViewById(R.id.txt_point_time)
            var point: TextView = itemView.findViewById(R.id.txt_point)
        }
    }

}

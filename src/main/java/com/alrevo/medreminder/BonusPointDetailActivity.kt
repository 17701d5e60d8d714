/*
 * Shows the full history of bonus point changes as a list. onCreate sets up the toolbar with an up
 * arrow and attaches an adapter over the still-empty pointDetails. onStart then asks
 * BonusPointRepo for the entries and swaps in a new adapter when they arrive. The inner adapter
 * binds each entry's cause, time and signed point value into an item_bonus_point_detail row.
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

class BonusPointDetailActivity : BaseActivity() {
    /**
     * Starts empty so the list has an adapter before the first fetch completes; each fetch result
     * replaces it.
     */
    private var pointDetails: List<BonusPointDetail> = emptyList()


    companion object {
        // Opens this screen from any Context without extras.
        fun start(context: Context) {
            val intent = Intent(context, BonusPointDetailActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bonus_point_detail)

        setSupportActionBar(findViewById(R.id.bonus_point_detail_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val rv = findViewById<RecyclerView>(R.id.recycler_point_detail)
        rv.adapter = PointDetailAdapter(pointDetails)


    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so returning to the screen fetches again; each result replaces the
        // adapter rather than updating the old one.
        BonusPointRepo.fetchPointDetails(this) {
            pointDetails = it
            val rv = findViewById<RecyclerView>(R.id.recycler_point_detail)
            rv.adapter = PointDetailAdapter(pointDetails)

            // onStart can run many times for one activity instance, so the divider is added only
            // once instead of stacking.
            if (rv.itemDecorationCount == 0) rv.addItemDecoration(CustomDividerItemDecoration(this))

        }
    }


    private inner class PointDetailAdapter(private val dataSource: List<BonusPointDetail>) :
        RecyclerView.Adapter<PointDetailAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bonus_point_detail, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val data = dataSource[position]
            val point = data.point
            holder.cause.text = data.cause
            holder.time.text = data.time

            // Only strictly positive values get a "+" prefix and the first color; zero and
            // negatives show their plain text in the second color, e.g. 5 shows "+5", -3 shows
            // "-3" and 0 shows "0".
            if (point > 0) {
                holder.point.text = "+${point}"
                holder.point.setTextColor(Color.parseColor("#1A7BFF"))
            } else {
                holder.point.text = point.toString()
                holder.point.setTextColor(Color.parseColor("#FA4B4B"))
            }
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

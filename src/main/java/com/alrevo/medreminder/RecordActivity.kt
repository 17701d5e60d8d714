/*
 * Shows one day's medication records as a list inside a list. A caller passes records and a date
 * to start, which stores them in the companion object. onCreate then calls initViews, which builds
 * the date title and hands the records to RecordAdapter. Each record row holds its own
 * RecyclerView driven by a TherapyListAdapter, and every therapy line in it repeats that record's
 * time and status.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.alrevo.medreminder.model.Record
import com.alrevo.medreminder.model.Therapy
import com.alrevo.medreminder.util.dateToYearMonthDay
import com.alrevo.medreminder.util.TherapyDividerItemDecoration

import java.util.Date

class RecordActivity: BaseActivity() {
    companion object {
        // Handed over through static state instead of intent extras
        private lateinit var records: List<Record>
        private lateinit var date: Date
        /**
         * The fields are assigned after startActivity returns. The new activity's onCreate runs
         * later on the main thread, and initViews reads both fields from there.
         */
        fun start(context: Context, records: List<Record>, date: Date) {
            context.startActivity(Intent(context, RecordActivity::class.java))
            this.records = records
            this.date = date
        }
    }
    /**
     * Outer list: one row per Record, each showing that record's therapies in a nested list.
     */
    inner private class RecordAdapter(private val dataSource: List<Record>)
        : RecyclerView.Adapter<RecordAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View):
            RecyclerView.ViewHolder(itemView) {
            var therapyRecycler: RecyclerView = itemView.findViewById(R.id.recycler_record_therapy)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.item_record, parent,
                false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val record = dataSource[position]

            // narrative yields a status text and a color int, and both are applied to every
            // therapy line of this record.
            val (statusText, statusColor) = record.narrative

            // An empty therapy list becomes one placeholder Therapy with an empty medicine and a
            // null photo. The row still shows the time and status, with a blank medicine label and
            // the default icon.
            holder.therapyRecycler.adapter = TherapyListAdapter(record.therapy.ifEmpty {
                listOf(Therapy("", 1.0, "粒", null, null, null))
            }, record.time, statusText, statusColor)
            // The decoration is added on the first bind only, so a recycled holder keeps just one.
            if (holder.therapyRecycler.itemDecorationCount == 0) holder.therapyRecycler.addItemDecoration(
                TherapyDividerItemDecoration(instance))
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }
    }
    /**
     * Inner list for one record: one line per therapy, each with the same time, status text and
     * status color passed in from the record.
     */
    inner private class TherapyListAdapter(private val dataSource: List<Therapy>,
        val time: String,
        val status: String,
        val statusColor: Int): RecyclerView.Adapter<TherapyListAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val timeLabel: TextView = itemView.findViewById(R.id.txt_record_time)
            val medicineLabel: TextView = itemView.findViewById(R.id.txt_record_medicine)
            val medicineImg: ImageView = itemView.findViewById(R.id.img_medicine)
            val statusLabel: TextView = itemView.findViewById(R.id.txt_record_status)

        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.item_record_therapy,
                parent,
                false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val therapy = dataSource[position]
            holder.timeLabel.text = time
            // For example, medicine "A" gives "A", a space, then doseAndUnitStr. An empty
            // medicine, as in the placeholder, leaves the label blank.
            holder.medicineLabel.text = if (therapy.medicine.isNotEmpty()) "${therapy.medicine} ${therapy.doseAndUnitStr}" else ""
            holder.statusLabel.text = status
            holder.statusLabel.setTextColor(statusColor)

            val url = therapy.photo
            // The image loads only for a non-blank photo URL. A recycled holder otherwise gets the
            // layout's picture back.
            if (url?.isNotBlank() == true) {
                Glide.with(instance)
                    .load(url)
                    .into(holder.medicineImg)
            } else Glide.with(instance).load(R.drawable.ic_medbox).into(holder.medicineImg)
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }
    }
    /**
     * The activity itself, used by the inner adapters as the context for Glide and for the divider
     * decoration.
     */
    private val instance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        setSupportActionBar(findViewById(R.id.record_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViews()

    }
    private fun initViews() {
        // The title is built as year年month月day日 from the three parts that dateToYearMonthDay
        // returns.
        val (year, month, day) = dateToYearMonthDay(date)
        findViewById<TextView>(R.id.record_title).text = "${year}年${month}月${day}日"

        findViewById<RecyclerView>(R.id.recycler_record).adapter =
            RecordAdapter(records)
    }
}

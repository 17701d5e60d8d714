package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

/**
 * The doctor the user is linked to, and the doctor's hospital.
 */
class MyDoctorActivity : BaseActivity() {
    companion object {
        fun start(context: Context, doctorName: String, hospitalName: String) {
            context.startActivity(Intent(context, MyDoctorActivity::class.java)
                .putExtra("doctorName", doctorName).putExtra("hospitalName", hospitalName))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_doctor)
        setSupportActionBar(findViewById(R.id.my_doctor_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(R.id.txt_doctor_name).text = intent.getStringExtra("doctorName")
        findViewById<TextView>(R.id.txt_hospital_name).text = intent.getStringExtra("hospitalName")
    }
}

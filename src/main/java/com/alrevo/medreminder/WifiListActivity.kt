package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

/**
 * The Wi-Fi networks the phone finds; the one picked goes back to the SmartConfigActivity that
 * opened this screen.
 */
class WifiListActivity : BaseActivity() {
    companion object {
        private lateinit var smartConfigActivity: SmartConfigActivity

        fun start(smartConfigActivity: SmartConfigActivity) {
            this.smartConfigActivity = smartConfigActivity
            smartConfigActivity.startActivity(Intent(smartConfigActivity, WifiListActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_list)
        setSupportActionBar(findViewById(R.id.wifi_list_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager.startScan()
        val networks = wifiManager.scanResults.filter { it.SSID.isNotBlank() }
        findViewById<ListView>(R.id.list_wifi).apply {
            adapter = ArrayAdapter(this@WifiListActivity, android.R.layout.simple_list_item_1, networks.map { it.SSID })
            setOnItemClickListener { _, _, position, _ ->
                smartConfigActivity.handleWifiConfig(networks[position])
                finish()
            }
        }
    }
}

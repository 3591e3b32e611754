/*
 * Scans nearby Wi-Fi access points and keeps a growing list of every BSSID seen, shown through
 * WifiAdapter over a filtered copy. Menu actions set mode flags and call startWifiScan. Results
 * arrive later through wifiReceiver, which runs processScanResults to merge them into allItems and
 * then applyFilter to rebuild displayItems. allItems and knownBssids are cleared and extended
 * together, so they hold the same BSSIDs. Continuous mode re-posts scanRunnable on the main-thread
 * handler every three seconds while the activity is resumed, and a vendor table loaded once from
 * assets names each access point by its address prefix.
 */
package com.example.wifiscanner

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.BufferedReader
import java.io.InputStreamReader

class MainActivity : AppCompatActivity() {

    private lateinit var adapter: WifiAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var wifiManager: WifiManager
    private lateinit var statusBar: TextView

    /**
     * allItems holds every access point seen since the last scan start, newest first. displayItems
     * is the filtered subset and is refilled in place, because the adapter was built with this
     * same list object.
     */
    private val allItems = mutableListOf<WifiItem>()
    private val displayItems = mutableListOf<WifiItem>()
    private val vendorMap = HashMap<String, String>()
    /**
     * Holds the same BSSIDs as allItems, so processScanResults can tell updates from new entries
     * without searching the list.
     */
    private val knownBssids = HashSet<String>()

    private var continuousMode = false
    /**
     * Lets wifiReceiver ignore result broadcasts that no menu action asked for. A single scan
     * clears it after its first batch, while continuous mode keeps it set.
     */
    private var scanActive = false
    private var showOnlyActive = false
    private var keepScreenOn = false
    private var soundEnabled = false
    private var macFilter = ""
    private var sortBySignal = false

    private var mediaPlayer: MediaPlayer? = null
    /**
     * BSSIDs shown at the last sound check, used to decide whether a new network has appeared.
     */
    private val previousDisplayBssids = HashSet<String>()

    private val handler = Handler(Looper.getMainLooper())
    private val scanInterval = 3000L

    private val PERMISSION_REQUEST_CODE = 100

    /**
     * Each run requests a scan and reschedules itself only while continuousMode holds, so turning
     * the mode off ends the loop after the current run.
     */
    private val scanRunnable = object : Runnable {
        override fun run() {
            startWifiScan()
            if (continuousMode) {
                handler.postDelayed(this, scanInterval)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        recyclerView = findViewById(R.id.recyclerView)
        statusBar = findViewById(R.id.statusBar)

        adapter = WifiAdapter(displayItems)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        loadVendorDatabase()
    }

    override fun onResume() {
        super.onResume()
        // The receiver is live only between onResume and onPause, so results arriving while paused
        // are not processed. A continuous loop removed in onPause is restarted here.
        registerReceiver(wifiReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        if (continuousMode) handler.post(scanRunnable)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(wifiReceiver)
        handler.removeCallbacks(scanRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Check marks are set from the flags each time the menu is prepared, because the branches
        // below only flip the flags.
        menu.findItem(R.id.action_continuous)?.isChecked = continuousMode
        menu.findItem(R.id.action_active_only)?.isChecked = showOnlyActive
        menu.findItem(R.id.action_keep_screen_on)?.isChecked = keepScreenOn
        menu.findItem(R.id.action_sound)?.isChecked = soundEnabled
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_scan -> {
                if (checkPermissions()) {
                    // A single scan restarts the list from empty and sorts the display by
                    // strongest signal. sortBySignal stays true until continuous mode is switched
                    // on.
                    continuousMode = false
                    scanActive = true
                    sortBySignal = true
                    allItems.clear()
                    knownBssids.clear()
                    statusBar.text = "Scanning..."
                    startWifiScan()
                }
                true
            }
            R.id.action_continuous -> {
                if (checkPermissions()) {
                    continuousMode = !continuousMode
                    if (continuousMode) {
                        scanActive = true
                        // Continuous mode shows entries in arrival order, newest first, instead of
                        // by signal.
                        sortBySignal = false
                        allItems.clear()
                        knownBssids.clear()
                        statusBar.text = "Continuous scanning..."
                        handler.post(scanRunnable)
                    } else {
                        handler.removeCallbacks(scanRunnable)
                        scanActive = false
                        statusBar.text = "Stopped. ${allItems.size} networks"
                    }
                }
                true
            }
            R.id.action_filter_mac -> {
                // The dialog's Clear button returns an empty string, which turns the MAC filter
                // off because applyFilter skips the prefix test when the filter is empty.
                FilterDialog.show(this, macFilter) { newFilter ->
                    macFilter = newFilter
                    applyFilter()
                }
                true
            }
            R.id.action_active_only -> {
                showOnlyActive = !showOnlyActive
                applyFilter()
                true
            }
            R.id.action_keep_screen_on -> {
                keepScreenOn = !keepScreenOn
                if (keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                true
            }
            R.id.action_sound -> {
                soundEnabled = !soundEnabled
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns false right after requesting location permission, so the calling menu action does
     * nothing. The user must pick it again once permission is granted, as the toast below says.
     */
    private fun checkPermissions(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_CODE)
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Location permission required for WiFi scan", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Permission granted. Try again.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // After a single scan's first batch the flag is cleared, so later system scans do not
            // update the list.
            if (intent.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION && scanActive) {
                processScanResults()
                if (!continuousMode) scanActive = false
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun startWifiScan() {
        wifiManager.startScan()
    }

    private fun processScanResults() {
        val results = wifiManager.scanResults
        val currentBssids = results.map { it.BSSID }.toSet()

        // Every known item is first marked by whether its BSSID appears in this batch, so entries
        // missing from the latest scan become inactive.
        for (item in allItems) {
            item.active = currentBssids.contains(item.bssid)
        }

        val newItems = mutableListOf<WifiItem>()
        for (sr in results) {
            val bssid = sr.BSSID
            val ssid = sr.SSID ?: ""
            val channel = freqToChannel(sr.frequency)
            val vendor = lookupVendor(bssid!!)
            // The network counts as encrypted if its capabilities string names WEP, WPA or RSN,
            // and a null string counts as open.
            val encrypted = sr.capabilities?.let {
                it.contains("WEP") || it.contains("WPA") || it.contains("RSN")
            } ?: false

            // An existing entry keeps its vendor and encryption but takes the new level and
            // channel. An empty SSID from a hidden network does not overwrite a name seen earlier.
            if (knownBssids.contains(bssid)) {
                allItems.first { it.bssid == bssid }.let {
                    it.level = sr.level
                    it.channel = channel
                    it.active = true
                    if (ssid.isNotEmpty()) it.ssid = ssid
                }
            } else {
                newItems.add(WifiItem(
                    ssid = ssid,
                    bssid = bssid,
                    level = sr.level,
                    channel = channel,
                    vendor = vendor,
                    encrypted = encrypted,
                    active = true
                ))
                knownBssids.add(bssid)
            }
        }

        // New entries go to the front in scan order, so the newest batch is listed above older
        // ones.
        if (newItems.isNotEmpty()) allItems.addAll(0, newItems)

        statusBar.text = "${results.size} found / ${allItems.size} total"
        applyFilter(checkNewForSound = true)
    }

    /**
     * Rebuilds displayItems from allItems, keeping only items that pass both the active-only test
     * and the MAC-prefix test. The prefix test ignores case, so filter "aa:bb" keeps BSSID
     * "AA:BB:CC:01:02:03".
     */
    private fun applyFilter(checkNewForSound: Boolean = false) {
        displayItems.clear()
        for (item in allItems) {
            if (showOnlyActive && !item.active) continue
            if (macFilter.isNotEmpty()) {
                val normalizedMac = item.bssid.uppercase()
                val normalizedFilter = macFilter.uppercase()
                if (!normalizedMac.startsWith(normalizedFilter)) continue
            }
            displayItems.add(item)
        }
        if (sortBySignal) {
            if (displayItems.size > 1) {
                displayItems.sortByDescending { it.level }
            }
        }

        // The sound plays only when a shown BSSID was absent at the previous check and that check
        // had shown something. The first check after enabling sound therefore stays silent, and
        // only calls from processScanResults count.
        if (checkNewForSound && soundEnabled) {
            val currentBssids = displayItems.map { it.bssid }.toSet()
            val hasNew = currentBssids.any { it !in previousDisplayBssids }
            if (hasNew && previousDisplayBssids.isNotEmpty()) {
                playNewNetworkSound()
            }
            previousDisplayBssids.clear()
            previousDisplayBssids.addAll(currentBssids)
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Any earlier player is released before a new one is built for the bundled sound file. prepare
     * runs synchronously on the main thread.
     */
    private fun playNewNetworkSound() {
        mediaPlayer?.release()
        val afd = assets.openFd("ns-aos-new.wav")
        mediaPlayer = MediaPlayer().apply {
            setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            prepare()
            start()
        }
        afd.close()
    }

    /**
     * Maps a frequency in MHz to a channel number. For example, 2437 gives (2437−2407)/5 = 6, 2484
     * gives 14, 5180 gives (5180−5000)/5 = 36, and other values below 5000 give 0.
     */
    private fun freqToChannel(freq: Int): Int {
        return if (freq in 2412..2472) (freq - 2407) / 5
        else if (freq == 2484) 14
        else if (freq >= 5000) (freq - 5000) / 5
        else 0
    }

    /**
     * The key is the first eight characters, the first three octets in "AA:BB:CC" form,
     * uppercased. Shorter strings and unknown prefixes give "?".
     */
    private fun lookupVendor(mac: String): String {
        if (mac.length < 8) return "?"
        val oui = mac.substring(0, 8).uppercase()
        return vendorMap[oui] ?: "?"
    }

    /**
     * Reads tab-separated lines from the bundled manuf.txt and maps the uppercased first column to
     * the second, skipping lines with no tab. A missing or unreadable file leaves the map empty or
     * partly filled, so lookups fall back to "?".
     */
    private fun loadVendorDatabase() {
        try {
            assets.open("manuf.txt").use { inputStream ->
                BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    reader.forEachLine { line ->
                        val parts = line.split('\t')
                        if (parts.size >= 2) {
                            vendorMap[parts[0].uppercase()] = parts[1]
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Vendor database unavailable, ignore
        }
    }
}

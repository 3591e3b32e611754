// Stand-in for the phone, not part of the app: under Robolectric it launches MainActivity as on a
// fresh install (no location permission), plays the Wi-Fi radio (Radio) and the user (steps given
// as words), and reads the display. PhoneStart runs it from the command line (README).
package stubs

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.wifiscanner.MainActivity
import com.example.wifiscanner.R
import com.example.wifiscanner.WifiAdapter
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiManager

/** The Wi-Fi radio: counts the app's scan requests; Phone.radio hands over the results. */
@Implements(WifiManager::class)
class Radio : ShadowWifiManager() {
    var asks = 0

    @Implementation
    public override fun startScan(): Boolean {
        // Unlike the real WifiManager, whose startScan also sets off a radio scan that later
        // broadcasts its results, this only counts the request and returns true; no results come
        // until Phone.radio is called.
        asks++
        return true
    }
}

class Phone {
    var soundPlayed = false
    private var toastsBefore = 0
    private var answered: PermissionsRequest? = null

    init {
        // MediaPlayer under Robolectric plays any source it is told the length of.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _, _ -> soundPlayed = true }
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    private val menuItems = mapOf(
        "scan" to R.id.action_scan, "continuous" to R.id.action_continuous,
        "active" to R.id.action_active_only, "screen" to R.id.action_keep_screen_on, "sound" to R.id.action_sound
    )

    /** One user step, as the README lists them. */
    fun step(step: String) {
        toastsBefore = ShadowToast.shownToastCount()
        soundPlayed = false
        when {
            step in menuItems -> shadowOf(activity).clickMenuItem(menuItems.getValue(step))
            step == "allow" || step == "deny" -> answer(step == "allow")
            step == "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            step == "leave" -> controller.pause().stop()
            step == "return" -> controller.restart().resume()
            step == "filter-clear" -> filter(AlertDialog.BUTTON_NEUTRAL)
            step == "filter-cancel" -> filter(AlertDialog.BUTTON_NEGATIVE)
            step.startsWith("filter:") -> filter(AlertDialog.BUTTON_POSITIVE, step.removePrefix("filter:"))
            else -> error("unknown step: $step")
        }
        idle()
    }

    /** Answers the pending location-permission request as the system does. */
    private fun answer(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    private fun filter(button: Int, text: String? = null) {
        shadowOf(activity).clickMenuItem(R.id.action_filter_mac)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (text != null) (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(button).performClick()
    }

    /** The radio: the scan results the app reads next, then the broadcast that they are ready. */
    fun radio(scan: List<ScanResult>) {
        shadowOf(wifi).setScanResults(scan)
        // Unlike a real device, the results and broadcast arrive whenever this is called, whether
        // a scan was asked for or not. The intent also carries no EXTRA_RESULTS_UPDATED extra,
        // which the system's scan broadcast includes.
        activity.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        idle()
    }

    private val wifi get() = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** How many scans the app has asked the radio for. */
    val asks get() = (shadowOf(wifi) as Radio).asks

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun status() = activity.findViewById<TextView>(R.id.statusBar).text.toString()

    /** Each row: dot colour, encrypted or open, SSID, dBm, channel, vendor, MAC. */
    fun rows(): List<List<String>> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as WifiAdapter
        return (0 until adapter.itemCount).map { position ->
            val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }.itemView
            val dot = row.findViewById<View>(R.id.signalDot).background
            val base = (if (dot is LayerDrawable) dot.getDrawable(0) else dot) as GradientDrawable
            listOf("#%06X".format(base.color!!.defaultColor and 0xFFFFFF), if (dot is LayerDrawable) "encrypted" else "open") +
                listOf(R.id.txtSsid, R.id.txtDbm, R.id.txtChannel, R.id.txtVendor, R.id.txtMac)
                    .map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    /** The toast shown during the last step, if any. */
    fun toast(): String? = if (ShadowToast.shownToastCount() > toastsBefore) ShadowToast.getTextOfLatestToast() else null

    /** The options menu as it opens: its check items, [x] when checked. */
    fun menu(): String {
        val menu = PopupMenu(activity, activity.findViewById(R.id.statusBar)).menu
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        return (0 until menu.size()).map(menu::getItem).filter { it.isCheckable }
            .joinToString(" ") { (if (it.isChecked) "[x] " else "[ ] ") + it.title }
    }

    fun screenKeptOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    companion object {
        /** One network of a radio file: BSSID, SSID, level, frequency, capabilities, tab-separated. */
        fun network(line: String) = line.split('\t').let { f ->
            ScanResult().apply {
                BSSID = f[0]; SSID = f[1]; level = f[2].trim().toInt(); frequency = f[3].trim().toInt()
                capabilities = f.getOrElse(4) { "" }
            }
        }
    }
}

/** The start: mvn -q test -Dtest=PhoneStart -Dair=FILE -Dsteps="STEP ..." (see README). */
@RunWith(RobolectricTestRunner::class)
class PhoneStart {
    @Test
    fun run() {
        val scans = File(System.getProperty("air")).readText().trim().split(Regex("\\n\\s*\\n"))
            .map { scan -> scan.lines().filter { it.isNotBlank() }.map(Phone::network) }
        System.setErr(PrintStream(OutputStream.nullOutputStream())) // Robolectric's notes on each broadcast
        val phone = Phone()
        show(phone, "start")
        for (step in System.getProperty("steps", "").split(' ').filter { it.isNotEmpty() }) {
            phone.step(step)
            // Each request moves the radio on to the file's next scan; the first request gets the first.
            phone.radio(scans[(phone.asks - 1).coerceIn(0, scans.lastIndex)])
            show(phone, step)
        }
    }

    private fun show(phone: Phone, step: String) {
        println("> $step\n  status: ${phone.status()}")
        phone.rows().forEach { println("  | " + it.joinToString(" | ")) }
        phone.toast()?.let { println("  toast: $it") }
        println("  menu: ${phone.menu()}\n  screen kept on: ${phone.screenKeptOn()}; sound played: ${phone.soundPlayed}")
    }
}

/*
 * Drives MainActivity under Robolectric through the Phone helper. Each test gives user steps by
 * name, hands the radio batches of scan results, and then reads back the status line, list rows,
 * toasts and menu checks as plain strings. A fresh Phone per test means every test starts without
 * location permission, so tests not about the permission flow call allow() first. Networks are
 * built from tab-separated lines by net(). Row order is read back through the MAC column, since
 * each network's MAC serves as its label.
 */
package com.example.wifiscanner

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Phone

/** Each job of shared/JOBS.md through MainActivity as Android launches it, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var phone: Phone

    @Before
    fun launch() {
        phone = Phone()
    }

    /**
     * Every field but the MAC has a default, so a test names only what it checks; column(6) is the
     * MAC column, which gives row order by label.
     */
    private fun net(mac: String, ssid: String = "n", level: Int = -50, freq: Int = 2437, caps: String = "") =
        Phone.network("$mac\t$ssid\t$level\t$freq\t$caps")

    /**
     * Grants location permission directly, so a later scan step starts a scan instead of asking
     * for permission.
     */
    private fun allow() = shadowOf(phone.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * The results are handed over after the step, so they answer the scan request that the step
     * made.
     */
    private fun scan(vararg networks: android.net.wifi.ScanResult) {
        phone.step("scan")
        phone.radio(networks.toList())
    }

    private fun column(i: Int) = phone.rows().map { it[i] }

    @Test
    fun startShowsEmptyListAndMenu() {
        assertEquals("", phone.status())
        assertEquals(emptyList<List<String>>(), phone.rows())
        assertEquals("[ ] Continuous [ ] Active only [ ] Keep screen on [ ] Sound", phone.menu())
    }

    @Test
    fun singleScanAsksPermissionThenListsStrongestFirst() {
        phone.step("scan")
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(phone.activity).lastRequestedPermission.requestedPermissions[0])
        phone.step("deny")
        assertEquals("Location permission required for WiFi scan", phone.toast())
        // Allowing only shows a toast and starts no scan, so the batch handed over next is ignored
        // and the status stays empty.
        phone.step("scan")
        phone.step("allow")
        assertEquals("Permission granted. Try again.", phone.toast())
        phone.radio(listOf(net("00:00:00:00:00:09")))
        assertEquals("", phone.status())

        phone.step("scan")
        assertEquals("Scanning...", phone.status())
        // Rows sort by level, strongest first, giving -40, -60, -80.
        phone.radio(listOf(net("01", level = -80), net("02", level = -40), net("03", level = -60)))
        assertEquals(listOf("-40", "-60", "-80"), column(3))
        assertEquals("3 found / 3 total", phone.status())
        // A single scan takes one batch only: a later broadcast leaves the list as it was, while a
        // new scan replaces it wholesale.
        phone.radio(listOf(net("04")))
        assertEquals(listOf("02", "03", "01"), column(6))
        scan(net("05"))
        assertEquals(listOf("05"), column(6))
    }

    @Test
    fun continuousScanKeepsDiscoveryOrderGreysMissingAndStops() {
        allow()
        phone.step("continuous")
        assertEquals("Continuous scanning...", phone.status())
        phone.radio(listOf(net("A", "Home", -80, 2412), net("B", "Cafe", -40)))
        phone.step("wait")
        // A returns with an empty SSID yet keeps the name Home, while taking the new level and
        // channel 36. B is absent, so it stays listed in grey after the networks just seen. The
        // status counts 2 seen now out of 3 ever seen.
        phone.radio(listOf(net("C", "New", -60), net("A", "", -50, 5180)))
        assertEquals(
            listOf(listOf("#00FF00", "New", "-60", "6"), listOf("#33FF61", "Home", "-50", "36"), listOf("#888888", "Cafe", "-40", "6")),
            phone.rows().map { listOf(it[0], it[2], it[3], it[4]) }
        )
        assertEquals("2 found / 3 total", phone.status())
        assertEquals("[x] Continuous [ ] Active only [ ] Keep screen on [ ] Sound", phone.menu())
        // One scan is asked for on start and one after the 3-second wait; while stopped, the wait
        // asks for nothing, and resuming asks once more.
        assertEquals(2, phone.asks)
        phone.step("leave")
        phone.step("wait")
        assertEquals(2, phone.asks)
        phone.step("return")
        assertEquals(3, phone.asks)

        // Stopping keeps the list, and later waits and batches neither ask for scans nor add D.
        phone.step("continuous")
        assertEquals("Stopped. 3 networks", phone.status())
        assertEquals("[ ] Continuous [ ] Active only [ ] Keep screen on [ ] Sound", phone.menu())
        phone.step("wait")
        phone.radio(listOf(net("D")))
        assertEquals(3, phone.asks)
        assertEquals(listOf("C", "A", "B"), column(6))
    }

    @Test
    fun macFilterKeepsTrimmedPrefixCaseInsensitively() {
        allow()
        scan(net("AA:BB:CC:00:00:01"), net("aa:bb:dd:00:00:02"), net("AA:CC:00:00:00:03"))
        // removePrefix leaves " aA:bB ", which is trimmed and matched case-insensitively against
        // the start of each MAC, so only the third network drops out.
        phone.step("filter: aA:bB ")
        assertEquals(listOf("AA:BB:CC:00:00:01", "aa:bb:dd:00:00:02"), column(6))
        // Cancel leaves the filter applied; clearing it shows all three again.
        phone.step("filter-cancel")
        assertEquals(listOf("AA:BB:CC:00:00:01", "aa:bb:dd:00:00:02"), column(6))
        phone.step("filter-clear")
        assertEquals(3, phone.rows().size)
    }

    @Test
    fun activeOnlyHidesInactiveNetworks() {
        allow()
        phone.step("continuous")
        phone.radio(listOf(net("A"), net("B")))
        phone.step("wait")
        // B is missing from the second batch, so active only hides it until toggled off again.
        phone.radio(listOf(net("A")))
        phone.step("active")
        assertEquals(listOf("A"), column(6))
        assertEquals("[x] Continuous [x] Active only [ ] Keep screen on [ ] Sound", phone.menu())
        phone.step("active")
        assertEquals(listOf("A", "B"), column(6))
    }

    @Test
    fun keepScreenOnSetsAndClearsWindowFlag() {
        phone.step("screen")
        assertEquals(true, phone.screenKeptOn())
        assertEquals("[ ] Continuous [ ] Active only [x] Keep screen on [ ] Sound", phone.menu())
        phone.step("screen")
        assertEquals(false, phone.screenKeptOn())
    }

    @Test
    fun soundPlaysForNewNetworkButNotOnFirstBatch() {
        allow()
        phone.step("sound")
        // soundPlayed is reset at each step. The first batch never sounds, a known network
        // doesn't, a new one does, and turning sound off silences new ones.
        scan(net("A"))
        assertEquals(false, phone.soundPlayed)
        scan(net("A"))
        assertEquals(false, phone.soundPlayed)
        scan(net("A"), net("B"))
        assertEquals(true, phone.soundPlayed)
        phone.step("sound")
        scan(net("C"))
        assertEquals(false, phone.soundPlayed)
    }

    @Test
    fun rowsShowNetworkDetails() {
        allow()
        // An empty SSID shows as <hidden>, capabilities without WEP, WPA or RSN count as open, and
        // an unknown vendor prefix shows ?.
        scan(net("B8:27:EB:12:34:56", "Home", -50, 5180, "[WPA2-PSK-CCMP]"), net("00:11:22:33:44:55", "", -70, 2437, "[ESS]"))
        assertEquals(
            listOf(
                listOf("#33FF61", "encrypted", "Home", "-50", "36", "Raspberry Pi Foundation", "B8:27:EB:12:34:56"),
                listOf("#FFFF00", "open", "<hidden>", "-70", "6", "?", "00:11:22:33:44:55")
            ),
            phone.rows()
        )
    }

    @Test
    fun channelFromFrequency() {
        allow()
        // 2.4 GHz channels run 1 to 13 in 5 MHz steps from 2412, with 2484 as 14. 5 GHz channels
        // are (f − 5000) / 5, so 5825 gives 165. 2407, 2477 and 4990 are not channel centres, so
        // they show 0.
        scan(*intArrayOf(2412, 2472, 2484, 5180, 5825, 2407, 2477, 4990).map { net("$it", freq = it) }.toTypedArray())
        assertEquals(listOf("1", "13", "14", "36", "165", "0", "0", "0"), column(4))
    }

    @Test
    fun vendorFromFirstThreeBytes() {
        allow()
        // Only the first three bytes count, in either case; an unknown prefix or a MAC shorter
        // than three bytes shows ?.
        scan(net("b8:27:eb:00:00:01"), net("12:34:56:00:00:02"), net("B8:27"))
        assertEquals(listOf("Raspberry Pi Foundation", "?", "?"), column(5))
    }

    @Test
    fun signalColourThresholds() {
        allow()
        // Each pair straddles a boundary, giving bands of -55 and up, -56 to -67, -68 to -80, -81
        // to -92 and -93 to -115. Levels of -116 and below take the same grey as a missing
        // network.
        scan(*intArrayOf(-55, -56, -67, -68, -80, -81, -92, -93, -115, -116).map { net("$it", level = it) }.toTypedArray())
        assertEquals(
            listOf("#33FF61", "#00FF00", "#00FF00", "#FFFF00", "#FFFF00", "#FF8800", "#FF8800", "#FF0000", "#FF0000", "#888888"),
            column(0)
        )
    }

    @Test
    fun encryptedWhenCapabilitiesNameWepWpaOrRsn() {
        allow()
        // Null capabilities count as open, just as an empty string does.
        val noCapabilities = net("6").apply { capabilities = null }
        scan(net("1", caps = "[WEP]"), net("2", caps = "[WPA-PSK-TKIP]"), net("3", caps = "[RSN-PSK-CCMP]"), net("4", caps = "[ESS]"), net("5"), noCapabilities)
        assertEquals(listOf("encrypted", "encrypted", "encrypted", "open", "open", "open"), column(1))
    }
}

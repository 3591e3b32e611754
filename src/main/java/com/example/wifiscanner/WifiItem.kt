/*
 * Holds one scanned network; ssid, level, channel and active can change.
 */
package com.example.wifiscanner

data class WifiItem(
    var ssid: String,
    val bssid: String,
    var level: Int,
    var channel: Int,
    val vendor: String,
    val encrypted: Boolean,
    var active: Boolean = true
)

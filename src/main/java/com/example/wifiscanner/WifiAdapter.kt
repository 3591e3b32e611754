/*
 * Shows a list of WifiItem records in a RecyclerView. VH looks up each row's views once, and
 * onBindViewHolder fills them for each position and draws a round signal dot. getSignalColor picks
 * the dot's colour from level and the active flag, and encrypted items get a black centre layer on
 * top.
 */
package com.example.wifiscanner

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class WifiAdapter(private val items: List<WifiItem>) :
    RecyclerView.Adapter<WifiAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {

        val signalDot: View = view.findViewById(R.id.signalDot)
        val txtSsid: TextView = view.findViewById(R.id.txtSsid)
        val txtDbm: TextView = view.findViewById(R.id.txtDbm)
        val txtChannel: TextView = view.findViewById(R.id.txtChannel)
        val txtVendor: TextView = view.findViewById(R.id.txtVendor)
        val txtMac: TextView = view.findViewById(R.id.txtMac)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {

        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies its layout params.
        return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_wifi, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {

        val wifi = items[position]

        // An empty SSID is shown as a placeholder so the name field is never blank.
        holder.txtSsid.text =
            if (wifi.ssid.isEmpty()) "<hidden>" else wifi.ssid

        holder.txtDbm.text = wifi.level.toString()
        holder.txtChannel.text = wifi.channel.toString()
        holder.txtVendor.text = wifi.vendor
        holder.txtMac.text = wifi.bssid

        val color = getSignalColor(wifi.level, wifi.active)

        // A new drawable is built on every bind, so a recycled row never keeps the previous item's
        // dot.
        val baseDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            setSize(36, 36)
        }


        if (wifi.encrypted) {

            // Encrypted networks are marked with a black dot in the center
            val hole = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.BLACK)
                setSize(12, 12)
            }

            val layered = LayerDrawable(
                arrayOf(baseDrawable, hole)
            )

            // Insets of 10 on each side centre the black layer, so on a 36-pixel view it fills the
            // middle 16 pixels.
            layered.setLayerInset(1, 10, 10, 10, 10)

            holder.signalDot.background = layered

        } else {

            holder.signalDot.background = baseDrawable
        }
    }

    override fun getItemCount() = items.size

    private fun getSignalColor(rssi: Int, active: Boolean): Int {

        if (!active) return Color.GRAY

        // The first matching threshold wins: -70 fails -67 but passes -80, so it is yellow.
        // Anything below -115 falls back to gray, like an inactive network.
        return when {
            rssi >= -55 -> Color.parseColor("#33FF61")
            rssi >= -67 -> Color.GREEN
            rssi >= -80 -> Color.YELLOW
            rssi >= -92 -> Color.parseColor("#FF8800")
            rssi >= -115 -> Color.RED
            else -> Color.GRAY
        }
    }
}

/*
 * Reports each battery-change broadcast to a Flutter event sink: an unknown charging status
 * becomes an error, and any other status becomes "charging" or "discharging".
 */
package com.belrazo.eztalk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import io.flutter.plugin.common.EventChannel

class BatteryStatusReceiver(private val events: EventChannel.EventSink) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        when (status) {
            BatteryManager.BATTERY_STATUS_UNKNOWN -> {
                events.error("UNAVAILABLE", "Charging status unavailable", null);
            }

            else -> {
                // Only charging and full count as charging. Discharging, not-charging and a
                // missing extra (defaulted to -1) all report "discharging".
                val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
                events.success(if (isCharging) "charging" else "discharging");
            }
        }
    }


}

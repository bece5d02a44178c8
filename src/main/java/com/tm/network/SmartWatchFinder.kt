/*
 * Lists paired Bluetooth devices whose names look like smart watches. The result is empty without
 * Bluetooth permission or when there is no adapter. Every match becomes a BondedSmartWatchDevice
 * with the same fixed name, so the real device name is not kept. Because of data class equality
 * and the contains check, several matching watches yield at most one entry.
 */
package com.tm.network

import android.bluetooth.BluetoothAdapter
import com.tm.message.JsonBuilder
import com.tm.message.Reportable
import com.tm.monitoring.Monitor

class SmartWatchFinder {

    /**
     * The pattern is searched anywhere in the lowercased name, so "My Pebble 2" matches through
     * "pebble", and any name containing "watch" matches.
     */
    private val deviceNamePattern =
        Regex("am(azfit|bit)|f(enix|o(rerunner|ssil sport))|g(alaxy fit|ear (fit|s|2|3))|h(onor band|uawei band)|mi (band|smart)|p(ebble|olar (a|m))|q (explorist|marshal|venture)|watch")

    fun findSmartWatches(): List<BondedDevice> {
        return mutableListOf<BondedDevice>().apply {
            if (Monitor.getPermissionChecker().isBluetoothPermissionGranted) {
                val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
                val pairedDevices = bluetoothAdapter?.bondedDevices
                if (pairedDevices?.isNotEmpty() == true) {
                    pairedDevices.forEach {
                        // Devices that report no name are skipped.
                        val deviceName = it.name ?: return@forEach
                        if (isSmartWatchName(deviceName)) {
                            BondedSmartWatchDevice().let { bondedSmartWatch ->
                                if (!this.contains(bondedSmartWatch)) {
                                    this.add(bondedSmartWatch)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun isSmartWatchName(deviceName: String): Boolean = deviceName.lowercase().contains(deviceNamePattern)

    abstract class BondedDevice : Reportable {
        abstract val name: String

        // Only the name is reported, as a string under "name".
        override fun writeTo(message: JsonBuilder) {
            message.putString("name", name)
        }
    }

    data class BondedSmartWatchDevice(override val name: String = "smartWatch") : BondedDevice()

}

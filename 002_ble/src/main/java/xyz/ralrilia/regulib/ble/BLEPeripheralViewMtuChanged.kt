/*
 * Sends the MTU and status as one pair on requestingMtuChannel.
 */
package xyz.ralrilia.regulib.ble

import android.annotation.SuppressLint

@SuppressLint("MissingPermission")
internal suspend inline fun BLEPeripheralView.sendMtuChanged(mtu: Int, status: Int) {
    requestingMtuChannel.send(Pair(mtu, status))
}

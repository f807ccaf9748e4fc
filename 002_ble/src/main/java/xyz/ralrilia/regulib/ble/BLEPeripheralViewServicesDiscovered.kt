/*
 * Passes the raw service discovery status, unchecked, to serviceDiscoveryChannel.
 */
package xyz.ralrilia.regulib.ble

import android.annotation.SuppressLint

@SuppressLint("MissingPermission")
internal suspend inline fun BLEPeripheralView.sendServicesDiscovered(status: Int) {
    serviceDiscoveryChannel.send(status)
}

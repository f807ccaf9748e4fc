/*
 * Passes the raw descriptor write status to writeDescriptorChannel without checking it.
 */
package xyz.ralrilia.regulib.ble

import android.annotation.SuppressLint

@SuppressLint("MissingPermission")
internal suspend inline fun BLEPeripheralView.sendDescriptorWrite(status: Int) {
    writeDescriptorChannel.send(status)
}

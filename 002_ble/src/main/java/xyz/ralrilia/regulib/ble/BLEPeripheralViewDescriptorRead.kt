/*
 * Passes a descriptor read result to readDescriptorChannel, sending null whenever the status is
 * not GATT_SUCCESS.
 */
package xyz.ralrilia.regulib.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor

@SuppressLint("MissingPermission")
internal suspend inline fun BLEPeripheralView.sendDescriptorRead(status: Int, descriptor: BluetoothGattDescriptor?) {
    if (status != BluetoothGatt.GATT_SUCCESS) {
        readDescriptorChannel.send(null)
    } else {
        // A null descriptor also yields null here.
        readDescriptorChannel.send(descriptor?.value)
    }
}

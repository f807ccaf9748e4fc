/*
 * Forwards a descriptor value given directly as bytes, using the same readDescriptorChannel and
 * null-on-failure rule as sendDescriptorRead.
 */
package xyz.ralrilia.regulib.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt

@SuppressLint("MissingPermission")
internal suspend inline fun BLEPeripheralView.sendDescriptorValue(status: Int, value: ByteArray?) {
    if (status != BluetoothGatt.GATT_SUCCESS) {
        readDescriptorChannel.send(null)
    } else {
        readDescriptorChannel.send(value)
    }
}

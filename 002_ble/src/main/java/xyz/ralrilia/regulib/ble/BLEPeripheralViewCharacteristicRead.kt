package xyz.ralrilia.regulib.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

/**
 * Internal function to send characteristic read result to the channel (using value saved in characteristic)
 */
internal suspend fun BLEPeripheralView.sendCharacteristicRead(status: Int, characteristic: BluetoothGattCharacteristic?) {
    return when (status) {
        // A failure status, a null characteristic and a null value all send null alike.
        BluetoothGatt.GATT_SUCCESS -> @Suppress("DEPRECATION") readCharacteristicChannel.send(characteristic?.value)
        else -> readCharacteristicChannel.send(null)
    }
}

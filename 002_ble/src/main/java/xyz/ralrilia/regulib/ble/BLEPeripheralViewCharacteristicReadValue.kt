package xyz.ralrilia.regulib.ble

import android.bluetooth.BluetoothGatt

/**
 * Internal function to send characteristic read result to the channel (using value parameter)
 */
internal suspend fun BLEPeripheralView.sendCharacteristicReadValue(status: Int, value: ByteArray?) {
    return when (status) {
        // Any status other than success sends null, so receivers still get a result.
        BluetoothGatt.GATT_SUCCESS -> readCharacteristicChannel.send(value)
        else -> readCharacteristicChannel.send(null)
    }
}

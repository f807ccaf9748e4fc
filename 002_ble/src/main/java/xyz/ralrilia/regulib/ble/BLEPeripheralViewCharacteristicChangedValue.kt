package xyz.ralrilia.regulib.ble

import android.bluetooth.BluetoothGattCharacteristic

/**
 * Internal function to notify BLE callback on characteristic change using value parameter
 */
internal suspend fun BLEPeripheralView.notifyCharacteristicChangedValue(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
    // Uses the supplied value, not the characteristic's deprecated cached value.
    callback.onCharacteristicChanged(this, characteristic, value)
}

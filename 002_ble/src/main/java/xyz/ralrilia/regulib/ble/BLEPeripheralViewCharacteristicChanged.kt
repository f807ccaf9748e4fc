package xyz.ralrilia.regulib.ble

import android.bluetooth.BluetoothGattCharacteristic

/**
 * Internal function to notify BLE callback on characteristic change using value saved in characteristic
 */
internal suspend fun BLEPeripheralView.notifyCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
    // Reads the deprecated cached value; throws if the characteristic holds no value.
    @Suppress("DEPRECATION")
    callback.onCharacteristicChanged(this, characteristic, characteristic.value!!)
}

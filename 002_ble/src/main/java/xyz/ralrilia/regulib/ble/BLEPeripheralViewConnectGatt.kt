package xyz.ralrilia.regulib.ble

import android.bluetooth.BluetoothGatt

/**
 * Internal function to wait for the result of the BLE connection attempt.
 */
internal suspend fun BLEPeripheralView.awaitConnectedGatt(): BluetoothGatt {
    val connectedGatt = connectionStatusReceivedChannel.receive()
    // Suspends until one result arrives; a null gatt means the attempt failed.
    return connectedGatt ?: throw IllegalStateException("Failed to connect to ${device.address}")
}

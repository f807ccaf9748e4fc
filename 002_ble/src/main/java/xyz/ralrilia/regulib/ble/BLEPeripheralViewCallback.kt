package xyz.ralrilia.regulib.ble

import android.bluetooth.BluetoothGattCharacteristic

/**
 * What a [BLEPeripheralView] reports to its user, who implements this.
 */
interface BLEPeripheralViewCallback {
    // The first successful connection of the view.
    suspend fun onFirstConnection(view: BLEPeripheralView)

    // The view has ended: it never connected, the peer or the user disconnected, or the link was lost for good.
    suspend fun onFinalDisconnection(view: BLEPeripheralView)

    // A notification or indication of the peripheral.
    suspend fun onCharacteristicChanged(view: BLEPeripheralView, characteristic: BluetoothGattCharacteristic, value: ByteArray)
}

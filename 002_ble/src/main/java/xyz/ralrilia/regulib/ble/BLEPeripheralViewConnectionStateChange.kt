package xyz.ralrilia.regulib.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@SuppressLint("MissingPermission")
internal suspend inline fun BLEPeripheralView.handleConnectionStateChange(scope: CoroutineScope, newState: Int, gatt: BluetoothGatt, status: Int) {
    when (newState) {
        BluetoothProfile.STATE_CONNECTED -> {
            // Refreshed on every connect, not just the first, so the delayed check after a
            // disconnect can tell that a reconnect happened within the wait.
            lastConnectionAtTimestamp.set(System.currentTimeMillis())

            // Only the first connect hands the gatt down the channel and fires onFirstConnection;
            // later connects just update the timestamp above.
            if (!firstConnectionSuccessful.compareAndSet(false, true)) {
                // we already have a successful connection; we're just here to reconnect
                Log.w("BLEPeripheralView", "Connected to ${gatt.device.address} but we already have a connection; simply negotiating a reconnect")
            } else {
                // first successful connection
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // A failing status on the first connect is only logged; the connection is
                    // still reported.
                    Log.w(
                        "BLEPeripheralView",
                        "Failed to connect to ${gatt.device.address} with status $status"
                    )
                }

                // the current state should only be set to true once
                if (!currentConnectionState.compareAndSet(false, true)) {
                    Log.w(
                        "BLEPeripheralView",
                        "Connected to ${gatt.device.address} but we are already connected; this is a bug"
                    )
                    return
                }

                Log.d("BLEPeripheralView", "Connected to ${gatt.device.address}; sending gatt back down channel")

                // The gatt goes out before the callback runs.
                connectionStatusReceivedChannel.send(gatt)
                callback.onFirstConnection(this)
            }
        }

        BluetoothProfile.STATE_DISCONNECTED -> {
            // Never connected means the waiter on the connection channel still needs an answer, so
            // it gets null.
            if (!firstConnectionSuccessful.get()) {
                // if we're not connected and never have been, we're here because we failed to connect
                Log.w("BLEPeripheralView", "Failed to connect to ${gatt.device.address}")
                connectionStatusReceivedChannel.send(null)
                callback.onFinalDisconnection(this)
                this.cleanUp(gatt)
            } else {
                // check for a specific event state caused by remote device initiative (19: terminated by peer user)
                if (status == BluetoothGatt.GATT_SUCCESS || status == 19) {
                    // remote device initiative, shut down immediately, don't wait for automatic reconnect
                    Log.d("BLEPeripheralView", "Disconnected from ${gatt.device.address} due to peer termination")
                    connectionStatusReceivedChannel.send(null)
                    callback.onFinalDisconnection(this)
                    this.cleanUp(gatt)
                } else {
                    // the connection was lost; only wait for a reconnect if autoConnect is on
                    if (!autoConnect) {
                        Log.d("BLEPeripheralView", "Disconnected from ${gatt.device.address} and we are not autoconnecting; cleaning up")
                        callback.onFinalDisconnection(this)
                        this.cleanUp(gatt)
                        return
                    }

                    // With autoConnect on, the system may restore the link, so cleanup is
                    // deferred.
                    Log.d(
                        "BLEPeripheralView",
                        "Disconnected from ${gatt.device.address}; waiting to see if they reconnect"
                    )
                    // Captured before the wait. Example: disconnect at t=1000, reconnect at t=3000
                    // sets the timestamp to 3000, which is not below 1000, so cleanup is skipped.
                    val timeAtDisconnect = System.currentTimeMillis()
                    delay(5000)

                    // if we haven't connected since the disconnect, we're here because we failed to reconnect
                    if (lastConnectionAtTimestamp.get() < timeAtDisconnect && scope.isActive) {
                        Log.d(
                            "BLEPeripheralView",
                            "Disconnected from ${gatt.device.address} and we have not reconnected; cleaning up"
                        )
                        callback.onFinalDisconnection(this)
                        this.cleanUp(gatt)
                    }
                }
            }
        }

        else -> {}
    }
}

package xyz.ralrilia.regulib.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * A coroutine view of one BLE peripheral: each request suspends until the peripheral answers it,
 * and [callback] hears of the connection's start and end and of notifications.
 */
@SuppressLint("MissingPermission")
class BLEPeripheralView(
    private val context: Context,
    val device: BluetoothDevice,
    val autoConnect: Boolean,
    val callback: BLEPeripheralViewCallback,
) {
    // Each handler sends what the gatt reported to the request waiting on its channel; the
    // channels are unlimited, so a handler never waits for a reader.
    internal val readCharacteristicChannel = Channel<ByteArray?>(Channel.UNLIMITED)
    internal val writeCharacteristicChannel = Channel<Int>(Channel.UNLIMITED)
    internal val readDescriptorChannel = Channel<ByteArray?>(Channel.UNLIMITED)
    internal val writeDescriptorChannel = Channel<Int>(Channel.UNLIMITED)
    internal val requestingMtuChannel = Channel<Pair<Int, Int>>(Channel.UNLIMITED)
    internal val serviceDiscoveryChannel = Channel<Int>(Channel.UNLIMITED)
    internal val connectionStatusReceivedChannel = Channel<BluetoothGatt?>(Channel.UNLIMITED)

    internal val lastConnectionAtTimestamp = AtomicLong(0)
    internal val firstConnectionSuccessful = AtomicBoolean(false)
    internal val currentConnectionState = AtomicBoolean(false)

    // Unconfined keeps the events in the order the gatt reports them.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private lateinit var gatt: BluetoothGatt

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            scope.launch { handleConnectionStateChange(this, newState, gatt, status) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            scope.launch { sendServicesDiscovered(status) }
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            scope.launch { sendCharacteristicRead(status, characteristic) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            scope.launch { sendCharacteristicReadValue(status, value) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            scope.launch { sendCharacteristicWrite(status) }
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            scope.launch { notifyCharacteristicChanged(characteristic) }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            scope.launch { notifyCharacteristicChangedValue(characteristic, value) }
        }

        @Deprecated("Deprecated in API 33")
        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            scope.launch { sendDescriptorRead(status, descriptor) }
        }

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) {
            scope.launch { sendDescriptorValue(status, value) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            scope.launch { sendDescriptorWrite(status) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            scope.launch { sendMtuChanged(mtu, status) }
        }
    }

    /**
     * Connects over LE and returns the gatt once connected; throws when the connection fails.
     */
    suspend fun connect(): BluetoothGatt {
        gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
        return awaitConnectedGatt()
    }

    // The status of the discovery
    suspend fun discoverServices(): Int {
        gatt.discoverServices()
        return serviceDiscoveryChannel.receive()
    }

    // The value read, or null when the read failed
    @Suppress("DEPRECATION")
    suspend fun readCharacteristic(characteristic: BluetoothGattCharacteristic): ByteArray? {
        gatt.readCharacteristic(characteristic)
        return readCharacteristicChannel.receive()
    }

    // The status of the write
    @Suppress("DEPRECATION")
    suspend fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray): Int {
        characteristic.value = value
        gatt.writeCharacteristic(characteristic)
        return writeCharacteristicChannel.receive()
    }

    // The value read, or null when the read failed
    @Suppress("DEPRECATION")
    suspend fun readDescriptor(descriptor: BluetoothGattDescriptor): ByteArray? {
        gatt.readDescriptor(descriptor)
        return readDescriptorChannel.receive()
    }

    // The status of the write
    @Suppress("DEPRECATION")
    suspend fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int {
        descriptor.value = value
        gatt.writeDescriptor(descriptor)
        return writeDescriptorChannel.receive()
    }

    // The (mtu, status) the peripheral agreed to
    suspend fun requestMtu(mtu: Int): Pair<Int, Int> {
        gatt.requestMtu(mtu)
        return requestingMtuChannel.receive()
    }

    // The gatt reports the disconnection, which ends the view.
    fun disconnect() {
        gatt.disconnect()
    }

    internal fun cleanUp(gatt: BluetoothGatt) {
        gatt.close()
        currentConnectionState.set(false)
    }
}

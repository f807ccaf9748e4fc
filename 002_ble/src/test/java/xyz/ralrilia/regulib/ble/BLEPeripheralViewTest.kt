/*
 * Drives BLEPeripheralView against Robolectric's shadow Bluetooth stack. The connected helper
 * starts connect undispatched, so the gatt exists and can be found before the test fakes the link
 * coming up. Every callback the view makes is sent as a string into an unlimited channel, which
 * nextEvent reads in order. The tests cover each request and its reply, a failed connect,
 * disconnections without autoConnect, and the autoConnect case where one view reconnects in time
 * and another does not.
 */
package xyz.ralrilia.regulib.ble

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class BLEPeripheralViewTest {
    private val context = RuntimeEnvironment.getApplication().also {
        // Granting BLUETOOTH_CONNECT lets the shadow device accept the gatt calls.
        shadowOf(it).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    // What the view reported, in order
    private val events = Channel<String>(Channel.UNLIMITED)
    private val callback = object : BLEPeripheralViewCallback {
        override suspend fun onFirstConnection(view: BLEPeripheralView) {
            events.send("first connection ${view.device.address}")
        }

        override suspend fun onFinalDisconnection(view: BLEPeripheralView) {
            events.send("final disconnection ${view.device.address}")
        }

        override suspend fun onCharacteristicChanged(view: BLEPeripheralView, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            events.send("changed ${value.toList()}")
        }
    }

    /**
     * The 1000 ms timeout turns a missing callback into a failure instead of a hang.
     */
    private suspend fun nextEvent() = withTimeout(1000) { events.receive() }

    private fun view(address: String, autoConnect: Boolean = false) =
        BLEPeripheralView(context, ShadowBluetoothDevice.newInstance(address), autoConnect, callback)

    private suspend fun BLEPeripheralView.connected(): BluetoothGatt = coroutineScope {
        // UNDISPATCHED runs connect until it suspends. By then connectGatt has created the one
        // gatt that single() finds.
        val connecting = async(start = CoroutineStart.UNDISPATCHED) { connect() }
        val gatt = shadowOf(device).bluetoothGatts.single()
        // Faking the connection resumes connect and triggers onFirstConnection, which this helper
        // expects as the next event.
        shadowOf(gatt).notifyConnection(device.address)
        assertEquals(gatt, connecting.await())
        assertEquals("first connection ${device.address}", nextEvent())
        gatt
    }

    /**
     * The status and new state reach the view's gatt callback as a connection state change.
     */
    private fun BLEPeripheralView.linkChanges(status: Int, state: Int) =
        shadowOf(device).simulateGattConnectionChange(status, state)

    @Test
    fun talksToThePeripheral() = runBlocking {
        val view = view("00:11:22:33:44:55")
        val gatt = view.connected()
        val characteristic = BluetoothGattCharacteristic(
            UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val descriptor = BluetoothGattDescriptor(
            UUID.randomUUID(),
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
        )
        characteristic.addDescriptor(descriptor)
        BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).also {
            it.addCharacteristic(characteristic)
            // Registering the service as discoverable lets discoverServices report success.
            shadowOf(gatt).addDiscoverableService(it)
        }

        assertEquals(BluetoothGatt.GATT_SUCCESS, view.discoverServices())
        assertEquals(BluetoothGatt.GATT_SUCCESS, view.writeCharacteristic(characteristic, byteArrayOf(1, 2)))
        // The read returns the bytes the preceding write stored.
        assertArrayEquals(byteArrayOf(1, 2), view.readCharacteristic(characteristic))
        assertEquals(BluetoothGatt.GATT_SUCCESS, view.writeDescriptor(descriptor, byteArrayOf(3)))
        assertArrayEquals(byteArrayOf(3), view.readDescriptor(descriptor))
        // The pair comes back as (mtu, status).
        assertEquals(Pair(100, BluetoothGatt.GATT_SUCCESS), view.requestMtu(100))

        // The API 33 form of onCharacteristicChanged is called directly on the view's callback,
        // which forwards the value to onCharacteristicChanged.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, byteArrayOf(7))
        assertEquals("changed [7]", nextEvent())

        // disconnect only asks the gatt. The final disconnection event and the closed gatt follow
        // from the reported state change.
        view.disconnect()
        assertEquals("final disconnection 00:11:22:33:44:55", nextEvent())
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun aFailedConnectThrowsAndEndsTheView() = runBlocking {
        val view = view("00:11:22:33:44:56")
        val connecting = async(start = CoroutineStart.UNDISPATCHED) { runCatching { view.connect() } }
        // The link reports DISCONNECTED with status 133 before ever connecting. connect throws
        // IllegalStateException, the view still reports its end, and the gatt is closed.
        view.linkChanges(133, BluetoothProfile.STATE_DISCONNECTED)
        assertTrue(connecting.await().exceptionOrNull() is IllegalStateException)
        assertEquals("final disconnection 00:11:22:33:44:56", nextEvent())
        assertTrue(shadowOf(shadowOf(view.device).bluetoothGatts.single()).isClosed)
    }

    @Test
    fun aPeersDisconnectOrALostLinkWithoutAutoConnectEndsTheView() = runBlocking {
        // Without autoConnect, each status paired with DISCONNECTED ends the view at once and
        // closes its gatt.
        for ((address, status) in listOf("00:11:22:33:44:57" to 19, "00:11:22:33:44:58" to 8)) {
            val view = view(address)
            val gatt = view.connected()
            view.linkChanges(status, BluetoothProfile.STATE_DISCONNECTED)
            assertEquals("final disconnection $address", nextEvent())
            assertTrue(shadowOf(gatt).isClosed)
        }
    }

    @Test
    fun withAutoConnectAReconnectWithinTheWaitKeepsTheView() = runBlocking {
        val kept = view("00:11:22:33:44:59", autoConnect = true)
        val lost = view("00:11:22:33:44:5A", autoConnect = true)
        val keptGatt = kept.connected()
        lost.connected()
        kept.linkChanges(8, BluetoothProfile.STATE_DISCONNECTED)
        lost.linkChanges(8, BluetoothProfile.STATE_DISCONNECTED)
        // Only the kept view reports CONNECTED again after its drop.
        kept.linkChanges(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)

        // After 5.5 s only the view that stayed down has reported its final disconnection.
        delay(5500)
        assertEquals("final disconnection 00:11:22:33:44:5A", nextEvent())
        // The kept view reports nothing more and its gatt is still open.
        assertNull(events.tryReceive().getOrNull())
        assertFalse(shadowOf(keptGatt).isClosed)
    }
}

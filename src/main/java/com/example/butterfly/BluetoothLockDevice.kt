package com.example.butterfly

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import java.util.UUID

/**
 * A Bluetooth LE lock: connects to its GATT server, writes commands to one characteristic and
 * takes the replies that another notifies. Callbacks may come at once or later on another thread.
 */
abstract class BluetoothLockDevice {
    abstract val serviceUuid: UUID
    abstract val writeUuid: UUID
    abstract val notifyUuid: UUID

    protected var gatt: BluetoothGatt? = null
    protected var writeCharacteristic: BluetoothGattCharacteristic? = null
    protected var notifyCharacteristic: BluetoothGattCharacteristic? = null

    // Buffered, so that a notification that arrives before its receive() is not lost.
    protected val characteristicChanges = Channel<BluetoothGattCharacteristic>(Channel.UNLIMITED)

    /**
     * Replaced on each connect. A CompletableDeferred completes only once, so a later state
     * change, such as a disconnect, leaves its value as it was.
     */
    private var connected = CompletableDeferred<Boolean>()
    private var servicesDiscovered = CompletableDeferred<Boolean>()

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // The first state change settles connect: a failure or a disconnected state makes it
            // give false.
            connected.complete(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            servicesDiscovered.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The unlimited channel never refuses, so every notification, of any characteristic,
            // waits for exchange, which checks which one it is.
            characteristicChanges.trySend(characteristic)
        }
    }

    suspend fun connect(macAddress: String): Boolean {
        Log.d("DropBluetooth", "Connect to $macAddress...")
        // Fresh deferreds come before connectGatt, since its callbacks may arrive before
        // connectGatt returns.
        connected = CompletableDeferred()
        servicesDiscovered = CompletableDeferred()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
        // connectGatt doesn't read its context, and the lock devices are made without one.
        val gatt = device.connectGatt(null, false, callback)
        this.gatt = gatt
        // Short-circuits in order: services are discovered only once connected, and a refused
        // discoverServices returns before waiting on a callback that won't come.
        if (!connected.await() || !gatt.discoverServices() || !servicesDiscovered.await()) return false
        val service = gatt.getService(serviceUuid) ?: return false
        writeCharacteristic = service.getCharacteristic(writeUuid)
        notifyCharacteristic = service.getCharacteristic(notifyUuid)
        return gatt.setCharacteristicNotification(notifyCharacteristic, true)
    }

    /**
     * Before connect, or when called twice, it does nothing but give true.
     */
    fun disconnect(): Boolean {
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        return true
    }

    // The failure answer of checkStatus for a reply other than the one expected.
    protected fun unexpected(response: Map<String, Any>, expected: String): Map<String, Any?> =
        mapOf("success" to false, "message" to "Unexpected response " + response["cmd"] + ", expected " + expected)

    // Writes a packet and gives the value of the next notification, or null for another characteristic.
    protected suspend fun exchange(packet: ByteArray): ByteArray? {
        writeCharacteristic?.value = packet
        // connect must have found the write characteristic, or the !! throws.
        val writeSuccess = gatt?.writeCharacteristic(writeCharacteristic!!)
        Log.d("DropBluetooth", "Write success: $writeSuccess")
        // Suspends until a notification is queued and takes the oldest, so each write must draw
        // exactly one notification for replies to stay paired with their commands.
        val response = characteristicChanges.receive()
        // Compared by reference to the characteristic that connect took from the service.
        return if (response != notifyCharacteristic) null else response.value
    }
}

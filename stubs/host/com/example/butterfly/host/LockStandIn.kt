// Stand-in for a bike lock, which is a device: one lock of a brand that answers over Robolectric's
// Bluetooth shadows as a lock of that brand would, so that the brand's codec decodes its replies.
// It keeps its own lock state and battery figures, hands out a fresh token on request, and refuses
// an unlock that doesn't carry that token (Omni3g: that isn't sent with its key).
package com.example.butterfly.host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.example.butterfly.LianluLockDevice
import com.example.butterfly.Omni3gLockDevice
import com.example.butterfly.OmniPacketKt
import com.example.butterfly.SobeleLockDevice
import com.example.butterfly.TongyongLockDevice
import com.example.butterfly.hexToBytes
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

@Suppress("DEPRECATION")
class LockStandIn(
    val brand: String,
    macAddress: String,
    keyHex: String,
    var locked: Boolean,
    private val batteryPercent: Int,
    private val milliVolts: Int
) {
    private val key = hexToBytes(keyHex)
    private val random = SecureRandom()
    private var token: Int? = null

    init {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
        shadowOf(device).setGattConnectionInterceptor { gatt -> serve(gatt) }
    }

    // Offers the brand's service and answers each write with a notification.
    private fun serve(gatt: BluetoothGatt) {
        val uuids = when (brand) {
            "lianlu" -> LianluLockDevice()
            "tongyong" -> TongyongLockDevice()
            "sobele" -> SobeleLockDevice()
            "omni3g" -> Omni3gLockDevice()
            else -> throw IllegalArgumentException("No lock brand $brand")
        }
        val service = BluetoothGattService(uuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(
            uuids.writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val notify = BluetoothGattCharacteristic(
            uuids.notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
        )
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val app = shadow.gattCallback
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, characteristic, status)
                val reply = answer(characteristic.value) ?: return
                notify.value = reply
                app.onCharacteristicChanged(gatt, notify, reply)
            }
        }
        shadow.notifyConnection(gatt.device.address)
    }

    private fun answer(command: ByteArray): ByteArray? {
        if (brand == "omni3g") return answerOmni(command)
        val plain = aes(Cipher.DECRYPT_MODE, command)
        val reply = (if (brand == "tongyong") answerTongyong(plain) else answerLianluOrSobele(plain)) ?: return null
        return aes(Cipher.ENCRYPT_MODE, reply)
    }

    // Lianlu and Sobele share their command codes; their battery replies differ.
    private fun answerLianluOrSobele(command: ByteArray): ByteArray? = when ("%02x%02x".format(command[0], command[1])) {
        "0601" -> block(6, 2, 4, *newToken())
        "050e" -> block(5, 15, 1, if (locked) 1 else 0)
        "0201" -> if (brand == "lianlu") block(2, 2, 3, milliVolts shr 8, milliVolts, batteryPercent)
            else block(2, 2, 1, batteryPercent)
        "0501" -> block(5, 2, 1, if (unlockWith(command, 9)) 0 else 1)
        "0301" -> if (brand == "sobele") block(3, 2, 1, 0) else null
        else -> null
    }

    private fun answerTongyong(command: ByteArray): ByteArray? = when ("%02x%02x".format(command[0], command[1])) {
        "0101" -> block(1, 2, 4, *newToken())
        "0405" -> block(4, 6, 1, if (locked) 1 else 2)
        "0401" -> block(4, 2, 3, milliVolts shr 8, milliVolts, batteryPercent)
        "0403" -> block(4, 4, 2, milliVolts shr 8, milliVolts)
        "0201" -> block(2, 2, 1, if (unlockWith(command, 3)) 2 else 1)
        else -> null
    }

    // Omni3g packets are masked, not encrypted, and carry a CRC; the lock hands its key out on 0x11.
    private fun answerOmni(packet: ByteArray): ByteArray? {
        val end = packet.size - 2
        if (OmniPacketKt.crc16(0x8005, 0xffff, packet, 0, end, true, true, 0) != ByteBuffer.wrap(packet).getShort(end).toInt() and 0xffff) return null
        val mask = packet[1] - 50
        val keyMatches = (packet[2].toInt() xor mask).toByte() == key[0]
        return when ((packet[3].toInt() xor mask) and 0xff) {
            0x11 -> OmniPacketKt.encodeCommand(0, 0x11, byteArrayOf(key[0]))
            0x31 -> OmniPacketKt.encodeCommand(key[0], 0x31, byteArrayOf(if (locked) 1 else 0, (milliVolts / 100).toByte(), 0, 0, 0, 0, 0))
            0x21 -> {
                if (keyMatches) locked = false
                OmniPacketKt.encodeCommand(key[0], 0x21, byteArrayOf(if (keyMatches) 0 else 1, 0, 0, 0, 0))
            }
            else -> null
        }
    }

    private fun newToken(): IntArray {
        val token = random.nextInt()
        this.token = token
        return intArrayOf(token shr 24, token shr 16, token shr 8, token)
    }

    private fun unlockWith(command: ByteArray, tokenAt: Int): Boolean {
        val accepted = token != null && ByteBuffer.wrap(command).getInt(tokenAt) == token
        if (accepted) locked = false
        return accepted
    }

    private fun block(vararg bytes: Int) = ByteArray(16).also { bytes.forEachIndexed { i, b -> it[i] = b.toByte() } }

    private fun aes(mode: Int, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/NoPadding").apply { init(mode, SecretKeySpec(key, "AES")) }.doFinal(data)
}

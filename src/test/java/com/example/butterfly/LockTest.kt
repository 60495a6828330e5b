package com.example.butterfly

import com.example.butterfly.host.LockStandIn
import com.example.butterfly.host.PhoneHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor

@RunWith(RobolectricTestRunner::class)
class LockTest {
    private lateinit var host: PhoneHost

    @Before
    fun launch() {
        host = PhoneHost()
    }

    private fun bluetooth(method: String, argument: String? = null): Any? {
        val reply = host.send("com.dropmobility/bluetooth_method_channel", method, argument)
        assertTrue("$method answered", reply.answered)
        return reply.value
    }

    // Init, connect, status, lock state, unlock, lock state again and disconnect, as the Dart side calls them.
    private fun unlockThroughChannel(brand: String, key: String, status: Map<String, Any?>, afterConnect: () -> Unit = {}) {
        val lock = LockStandIn(brand, MAC, key, true, 80, 3700)
        val keyArgument = if (brand == "omni3g") null else key
        assertEquals(true, bluetooth("${brand}Init"))
        assertEquals(true, bluetooth("${brand}Connect", MAC))
        // afterConnect runs between connect and the status check. The Sobele test uses it to call
        // sobeleSearch.
        afterConnect()
        assertEquals(status, bluetooth("${brand}CheckStatus", keyArgument))
        assertEquals("Locked", bluetooth("${brand}IsLocked", keyArgument))
        assertEquals("Unlock success", bluetooth("${brand}Unlock", keyArgument))
        assertFalse(lock.locked)
        assertEquals("Unlocked", bluetooth("${brand}IsLocked", keyArgument))
        assertEquals(true, bluetooth("${brand}Disconnect"))
    }

    @Test
    fun lianluLock() = unlockThroughChannel(
        "lianlu", AES_KEY,
        mapOf("success" to true, "lock_status" to "closed", "lock_battery_percentage" to 80, "bike_battery_voltage" to 3700)
    )

    @Test
    fun tongyongLock() = unlockThroughChannel(
        "tongyong", AES_KEY,
        mapOf("success" to true, "lock_status" to "closed", "lock_battery_percentage" to 80, "bike_battery_voltage" to 3700)
    )

    @Test
    fun sobeleLockAndSearch() = unlockThroughChannel(
        "sobele", AES_KEY, mapOf("success" to true, "lock_status" to "closed", "lock_battery_percentage" to 80)
    ) {
        assertEquals(true, bluetooth("sobeleSearch", AES_KEY))
    }

    @Test
    fun omni3gLock() = unlockThroughChannel(
        "omni3g", "5a", mapOf("success" to true, "lock_status" to "closed", "lock_battery_voltage" to 37)
    )

    @Test
    fun connectToALockOfAnotherBrandFails() {
        // Connect must give false when the only lock at the address offers another brand's
        // service.
        LockStandIn("tongyong", MAC, AES_KEY, true, 80, 3700)
        bluetooth("lianluInit")
        assertEquals(false, bluetooth("lianluConnect", MAC))
    }

    @Test
    fun bleCryptoDecodesAFrameAnsweredInTheCbFormat() {
        val key = hexToBytes(AES_KEY)
        val frame = aes(key, Cipher.DECRYPT_MODE, BleCryptoKt.encryptCommand(key, 5, 1))
        // -53 is 0xCB as a signed byte, so the plain frame starts CB, then command 5 and parameter
        // 1. Setting byte 4 to zero and re-encrypting gives a reply that decryptResponse reads as
        // cmd "CB", cmd_param "0501" and success true.
        assertEquals(listOf<Byte>(-53, 5, 1, 1), frame.take(4))
        frame[4] = 0
        assertEquals(
            mapOf("cmd" to "CB", "cmd_param" to "0501", "success" to true),
            BleCryptoKt.decryptResponse(key, aes(key, Cipher.ENCRYPT_MODE, frame))
        )
    }

    @Test
    fun omniPacketsCarryACrc16Modbus() {
        // 0x4B37 is the standard check value of CRC-16/MODBUS over "123456789": polynomial 0x8005,
        // initial value 0xffff, input and output reflected, and no final xor.
        assertEquals(0x4B37, OmniPacketKt.crc16(0x8005, 0xffff, "123456789".toByteArray(), 0, 9, true, true, 0))
        val reply = OmniPacketKt.encodeCommand(0x5a, 0x31, byteArrayOf(0, 37, 0, 0, 0))
        // Flipping one bit of byte 6 must make decodeResponse report the CRC error instead of
        // decoding the fields.
        reply[6] = reply[6] xor 1
        assertEquals(mapOf("Error" to "packet CRC error"), OmniPacketKt.decodeResponse(reply))
    }

    @Test
    fun codecsReadEachFieldFromItsOwnBytes() {
        val key = hexToBytes(AES_KEY)
        // The block is padded with zeros to 16 bytes. Bytes 3 to 5 must come back as the version
        // "010203".
        val version = ByteArray(16).also { byteArrayOf(5, 36, 3, 1, 2, 3, 9).copyInto(it) }
        assertEquals("010203", BleCommandCodec.decode(key, aes(key, Cipher.ENCRYPT_MODE, version))["version"])
        // Payload bytes 3 to 6 (0x65 0x43 0x21 0x10) must decode big-endian as the timestamp
        // 0x65432110.
        val status = OmniPacketKt.encodeCommand(0x5a, 0x31, byteArrayOf(1, 37, 0, 0x65, 0x43, 0x21, 0x10))
        assertEquals(0x65432110, OmniPacketKt.decodeResponse(status)["timestamp"])
    }

    @Test
    fun bleCryptoCarriesTheCallersBytesInASetCommand() {
        val key = hexToBytes(AES_KEY)
        val frame = aes(key, Cipher.DECRYPT_MODE, BleCryptoKt.buildPayload(key, 7, 5, 3, "123456".toByteArray()))
        // The decrypted frame must carry the caller's 6 bytes starting at offset 3.
        assertEquals("123456", String(frame, 3, 6))
    }

    private fun aes(key: ByteArray, mode: Int, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/NoPadding").apply { init(mode, SecretKeySpec(key, "AES")) }.doFinal(data)

    companion object {
        const val MAC = "AA:BB:CC:DD:EE:01"
        const val AES_KEY = "00112233445566778899aabbccddeeff"
    }
}

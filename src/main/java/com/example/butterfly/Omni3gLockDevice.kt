/*
 * Drives an Omni3g lock over the GATT link that BluetoothLockDevice opened. Each public call first
 * sends command 0x11 under key 0 to get the lock's one-byte key, then sends one command under that
 * key and turns the decoded reply into a status map or a message string. OmniPacketKt builds and
 * reads the packets. A reply from another characteristic becomes an "Error" map, and that map
 * fails every cmd check. Calls must not overlap, because each one takes whichever notification
 * arrives next.
 */
package com.example.butterfly

import android.util.Log
import java.util.UUID

/** Acts on the lock last connected; each job first asks the lock for its one-byte key. */
class Omni3gLockDevice : BluetoothLockDevice() {
    override val serviceUuid: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    override val writeUuid: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    override val notifyUuid: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

    // Writes an OmniPacketKt packet to the lock and decodes the next notification it sends back.
    @Suppress("UNCHECKED_CAST")
    private suspend fun sendCommandWaitforResponse(bleKey: Byte, cmd: Byte): Map<String, Any> {
        Log.d("DropBluetooth", "Setup query...")
        val response = exchange(OmniPacketKt.encodeCommand(bleKey, cmd, null))
            ?: return mapOf("Error" to "Unknown characteristic received")
        return OmniPacketKt.decodeResponse(response) as Map<String, Any>
    }

    private suspend fun requestKey(): Byte? {
        val keyResponse = sendCommandWaitforResponse(0, 0x11)
        Log.d("DropBluetooth", "Message response: $keyResponse")
        // The key counts only when the reply's cmd is "11" and its bleKey decoded as a Byte. Any
        // other reply, an "Error" map included, gives null, and the caller stops before it sends
        // its command.
        return if (keyResponse["cmd"] != "11") null else keyResponse["bleKey"] as? Byte
    }

    // A reply that decoded to an "Error" entry names that error instead of a command.
    private fun describe(response: Map<String, Any>): Any? = response["cmd"] ?: response["Error"]

    suspend fun checkStatus(): Map<String, Any?> {
        val bleKey = requestKey() ?: return mapOf("success" to false, "message" to "Invalid key")
        Log.d("DropBluetooth", "Request lock status...")
        val statusReport = sendCommandWaitforResponse(bleKey, 0x31)
        return if (statusReport["cmd"] != "31") mapOf(
            "success" to false,
            "message" to "Unexpected response " + describe(statusReport) + ", expected " + "31"
        ) else mapOf(
            "success" to true,
            "lock_status" to statusReport["lock_status"],
            "lock_battery_voltage" to statusReport["lock_bat_volt"]
        )
    }

    suspend fun isLocked(): String {
        val bleKey = requestKey() ?: return "Error in respond key"
        val statusReport = sendCommandWaitforResponse(bleKey, 0x31)
        return if (statusReport["cmd"] != "31") "Unrecognized check status response " + describe(statusReport)
        else if (statusReport["lock_status"] == "open") "Unlocked" else "Locked"
    }

    suspend fun unlock(): String {
        Log.d("DropBluetooth", "Omni3gLockDevice.unlock")
        val bleKey = requestKey() ?: return "Error in respond key"
        Log.d("DropBluetooth", "Request unlock...")
        val unlockResponse = sendCommandWaitforResponse(bleKey, 0x21)
        Log.d("DropBluetooth", "Message response: $unlockResponse")
        // A "21" reply whose success is false or missing counts as a refusal. Only a success that
        // is exactly true gives "Unlock success".
        return if (unlockResponse["cmd"] != "21") "Unrecognized unlock response " + describe(unlockResponse)
        else if (unlockResponse["success"] != true) "Unlock refused"
        else "Unlock success"
    }
}

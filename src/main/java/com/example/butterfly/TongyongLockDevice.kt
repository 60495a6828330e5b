/*
 * Drives a Tongyong lock over the GATT link that BluetoothLockDevice opened, using the AES key
 * that each call receives as hex. Each job first asks for a token (read-or-write byte 1, command
 * 1, reply "0102"). It then sends its commands with that token through BleCommandCodec2 and checks
 * each decoded reply's cmd. checkStatus sends three requests in turn: lock status, lock battery
 * and bike battery. It stops at the first reply whose cmd doesn't match.
 */
package com.example.butterfly

import android.util.Log
import java.util.UUID

class TongyongLockDevice : BluetoothLockDevice() {
    override val serviceUuid: UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb")
    override val writeUuid: UUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb")
    override val notifyUuid: UUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb")

    // Writes a BleCommandCodec2 packet to the lock and decodes the next notification it sends back.
    private suspend fun sendCommandWaitforResponse(key: ByteArray, token: Int, readOrWrite: Byte, cmd: Byte): Map<String, Any> {
        Log.d("DropBluetooth", "Setup query...")
        val response = exchange(BleCommandCodec2.buildPacket(key, token, readOrWrite, cmd, null))
            ?: return mapOf("Error" to "Unknown characteristic received")
        return BleCommandCodec2.decodeResponse(key, response)
    }

    // Each job first takes a fresh token, which the later commands carry.
    private suspend fun requestToken(key: ByteArray): Int? {
        val tokenResponse = sendCommandWaitforResponse(key, 0, 1, 1)
        Log.d("DropBluetooth", "Message response: $tokenResponse")
        // This returns null, which callers turn into "Invalid token" or "Error in respond token",
        // when the reply isn't "0102" or its bleToken isn't an Int.
        return if (tokenResponse["cmd"] != "0102") null else tokenResponse["bleToken"] as? Int
    }

    suspend fun checkStatus(data: String): Map<String, Any?> {
        val key = hexToBytes(data)
        val bleToken = requestToken(key) ?: return mapOf("success" to false, "message" to "Invalid token")
        Log.d("DropBluetooth", "Request lock status...")
        val statusReport = sendCommandWaitforResponse(key, bleToken, 4, 5)
        // unexpected() names the cmd that was received. Once one reply fails its check, the later
        // requests are not sent.
        if (statusReport["cmd"] != "0406") return unexpected(statusReport, "0406")
        Log.d("DropBluetooth", "Request lock battery...")
        val lockBatteryReport = sendCommandWaitforResponse(key, bleToken, 4, 1)
        if (lockBatteryReport["cmd"] != "0402") return unexpected(lockBatteryReport, "0402")
        Log.d("DropBluetooth", "Request bike battery...")
        val bikeBatteryReport = sendCommandWaitforResponse(key, bleToken, 4, 3)
        if (bikeBatteryReport["cmd"] != "0404") return unexpected(bikeBatteryReport, "0404")
        // Each figure comes from its own reply: the status from "0406", the percentage from "0402"
        // and the bike voltage from "0404".
        return mapOf(
            "success" to true,
            "lock_status" to statusReport["lock_status"],
            "lock_battery_percentage" to lockBatteryReport["lock_bat_pcent"],
            "bike_battery_voltage" to bikeBatteryReport["bike_bat_volt"]
        )
    }

    suspend fun isLocked(data: String): String {
        val key = hexToBytes(data)
        val bleToken = requestToken(key) ?: return "Error in respond token"
        val statusReport = sendCommandWaitforResponse(key, bleToken, 4, 5)
        // Any lock_status other than "open", null included, reads as "Locked". On a mismatch, the
        // message names only the expected cmd.
        return if (statusReport["cmd"] != "0406") "Unrecognized check status response, expected " + "0406"
        else if (statusReport["lock_status"] == "open") "Unlocked" else "Locked"
    }

    // The unlock reply tells the lock's state afterwards: only "open" counts as success.
    suspend fun unlock(data: String): String {
        Log.d("DropBluetooth", "TongyongLockDevice.unlock")
        val key = hexToBytes(data)
        val bleToken = requestToken(key) ?: return "Error in respond token"
        Log.d("DropBluetooth", "Request unlock...")
        val unlockResponse = sendCommandWaitforResponse(key, bleToken, 2, 1)
        Log.d("DropBluetooth", "Message response: $unlockResponse")
        return if (unlockResponse["cmd"] != "0202") "Unrecognized unlock response"
        else if (unlockResponse["lock_status"] != "open") "Unlock refused"
        else "Unlock success"
    }
}

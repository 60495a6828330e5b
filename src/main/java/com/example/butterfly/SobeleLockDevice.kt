/*
 * Drives a Sobele lock over the GATT link that BluetoothLockDevice opened, using the AES key that
 * each call receives as a hex string. Every job starts with requestToken. It then sends its
 * commands with that token through BleCryptoKt and checks each decoded reply's cmd against the one
 * expected, stopping at the first mismatch. A reply from another characteristic becomes an "Error"
 * map and so fails those checks. checkStatus needs two commands, status and then battery, and
 * reports the battery as a percentage.
 */
package com.example.butterfly

import android.util.Log
import java.util.UUID

class SobeleLockDevice : BluetoothLockDevice() {
    override val serviceUuid: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    override val writeUuid: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
    override val notifyUuid: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")

    // Writes a BleCryptoKt payload to the lock and decodes the next notification it sends back.
    @Suppress("UNCHECKED_CAST")
    private suspend fun sendCommandWaitforResponse(key: ByteArray, token: Int, cmd: Byte, param: Byte): Map<String, Any> {
        Log.d("DropBluetooth", "Setup query...")
        val response = exchange(BleCryptoKt.buildPayload(key, token, cmd, param, null))
            ?: return mapOf("Error" to "Unknown characteristic received")
        // The cast is unchecked, so a value of the wrong type surfaces only where a caller reads
        // it. The as? casts below turn such a value into null.
        return BleCryptoKt.decryptResponse(key, response) as Map<String, Any>
    }

    // Each job first takes a fresh token, which the later commands carry.
    private suspend fun requestToken(key: ByteArray): Int? {
        // The token request itself carries token 0. A reply other than "0602", or one whose
        // bleToken is not an Int, gives null.
        val tokenResponse = sendCommandWaitforResponse(key, 0, 6, 1)
        Log.d("DropBluetooth", "Message response: $tokenResponse")
        return if (tokenResponse["cmd"] != "0602") null else tokenResponse["bleToken"] as? Int
    }

    suspend fun checkStatus(data: String): Map<String, Any?> {
        val key = hexToBytes(data)
        val bleToken = requestToken(key) ?: return mapOf("success" to false, "message" to "Invalid token")
        Log.d("DropBluetooth", "Request lock status...")
        val statusReport = sendCommandWaitforResponse(key, bleToken, 5, 14)
        // On a mismatch, unexpected() names the cmd that came back instead, and the battery
        // request is never sent.
        if (statusReport["cmd"] != "050f") return unexpected(statusReport, "050f")
        Log.d("DropBluetooth", "Request lock battery...")
        val batteryReport = sendCommandWaitforResponse(key, bleToken, 2, 1)
        if (batteryReport["cmd"] != "0202") return unexpected(batteryReport, "0202")
        return mapOf(
            "success" to true,
            "lock_status" to statusReport["lock_status"],
            "lock_battery_percentage" to batteryReport["lock_bat_pcent"]
        )
    }

    // Makes the lock show itself; true once the lock acknowledged the find command.
    suspend fun search(data: String): Boolean {
        val key = hexToBytes(data)
        val bleToken = requestToken(key) ?: return false
        val findResponse = sendCommandWaitforResponse(key, bleToken, 3, 1)
        // A missing token gives false without sending the find command. Otherwise the result needs
        // both the "0302" reply and a success of exactly true.
        return findResponse["cmd"] == "0302" && findResponse["success"] == true
    }

    suspend fun isLocked(data: String): String {
        val key = hexToBytes(data)
        val bleToken = requestToken(key) ?: return "Error in respond token"
        val statusReport = sendCommandWaitforResponse(key, bleToken, 5, 14)
        // Unlike checkStatus, this message names only the expected cmd, not the one received. Any
        // lock_status other than "open", null included, reads as "Locked".
        return if (statusReport["cmd"] != "050f") "Unrecognized check status response, expected " + "050f"
        else if (statusReport["lock_status"] == "open") "Unlocked" else "Locked"
    }

    suspend fun unlock(data: String): String {
        Log.d("DropBluetooth", "SobeleLockDevice.unlock")
        val key = hexToBytes(data)
        val bleToken = requestToken(key) ?: return "Error in respond token"
        Log.d("DropBluetooth", "Request unlock...")
        val unlockResponse = sendCommandWaitforResponse(key, bleToken, 5, 1)
        Log.d("DropBluetooth", "Message response: $unlockResponse")
        return if (unlockResponse["cmd"] != "0502") "Unrecognized unlock response"
        else if (unlockResponse["success"] != true) "Unlock refused"
        else "Unlock success"
    }
}

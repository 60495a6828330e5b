/*
 * Runs request-reply exchanges with a Bluetooth lock over GATT. Each operation first sends a token
 * request (token 0, set code 6, exec code 1). It reads bleToken from the reply and sends later
 * commands with that token. sendCommandWaitforResponse encodes each command with BleCommandCodec,
 * writes it, and takes the next item from the shared characteristicChanges channel. Two exchanges
 * running at once could each take the other's reply. The public methods check the decoded "cmd"
 * code against the code each step expects.
 */
package com.example.butterfly

import android.util.Log
import java.util.UUID

class LianluLockDevice : BluetoothLockDevice() {
    override val serviceUuid: UUID = UUID.fromString("00001834-0000-1000-8000-00805f9b34fb")
    override val writeUuid: UUID = UUID.fromString("00001836-0000-1000-8000-00805f9b34fb")
    override val notifyUuid: UUID = UUID.fromString("00001835-0000-1000-8000-00805f9b34fb")

    // Writes an encoded command to the lock and decodes the next notification it sends back.
    private suspend fun sendCommandWaitforResponse(
        data: ByteArray,
        token: Int,
        commandSetCode: Byte,
        commandExecCode: Byte
    ): Map<String, Any> {
        Log.d("DropBluetooth", "Setup query...")
        writeCharacteristic?.value = BleCommandCodec.encryptCommand(
            data,
            token,
            commandSetCode,
            commandExecCode,
            null
        )
        // The write result is only logged, so the method goes on to wait for a reply whatever it
        // returns.
        val writeSuccess =
            gatt?.writeCharacteristic(writeCharacteristic!!)
        Log.d("DropBluetooth", "Write success: $writeSuccess")
        // Suspends until the next characteristic change arrives, with no timeout in this method.
        val response = characteristicChanges.receive()
        // This is a reference comparison. Any other characteristic yields a map with no "cmd" key,
        // so every caller's code check then fails.
        return if (response != notifyCharacteristic) mapOf("Error" to "Unknown characteristic received")
        else {
            val responseData = notifyCharacteristic!!.value
            // The caller's request bytes go to the codec along with the raw notification value.
            BleCommandCodec.decode(data, responseData)
        }
    }

    suspend fun checkStatus(data: String): Map<String, Any?> {
        // The same decoded bytes are reused for every command in the exchange.
        val dataBytes = hexToBytes(data)
        val statusResponse = sendCommandWaitforResponse(dataBytes, 0, 6, 1.toByte())
        return if (statusResponse["cmd"] != "0602") {
            mapOf(
                "success" to false,
                "message" to "Error in response token, expected " + "0602"
            )
        } else {
            (statusResponse["bleToken"] as? Int)?.let { bleToken ->
                Log.d("DropBluetooth", "Request lock status...")
                // Set code 5 with exec code 14 requests the lock status, and the reply must carry
                // code 050f.
                val statusReport = sendCommandWaitforResponse(dataBytes, bleToken, 5, 14)
                Log.d("DropBluetooth", "Message response: $statusReport")
                if (statusReport["cmd"] != "050f") mapOf(
                    "success" to false,
                    "message" to "Unexpected response " + statusReport["cmd"] + ", expected " + "050f"
                ) else {
                    Log.d("DropBluetooth", "Request lock battery...")
                    // The battery request reuses the same token, and its reply must carry code
                    // 0202.
                    val batteryReport = sendCommandWaitforResponse(dataBytes, bleToken, 2, 1)
                    Log.d("DropBluetooth", "Message response: $batteryReport")
                    if (batteryReport["cmd"] != "0202") mapOf(
                        "success" to false,
                        "message" to "Unexpected response " + batteryReport["cmd"] + ", expected " + "0202"
                    ) else {
                        // Values can be null when the codec omits these keys, so the result type
                        // allows nulls.
                        mapOf(
                            "success" to true,
                            "lock_status" to statusReport["lock_status"],
                            "lock_battery_percentage" to batteryReport["lock_bat_pcent"],
                            "bike_battery_voltage" to batteryReport["bike_bat_volt"]
                        )
                    }
                }
            } ?: mapOf("success" to false, "message" to "Invalid token")
        }
    }

    suspend fun isLocked(data: String): String {
        val dataBytes = hexToBytes(data)
        val statusResponse = sendCommandWaitforResponse(dataBytes, 0, 6, 1.toByte())
        if (statusResponse["cmd"] != "0602") return "Error in respond token"
        else {
            val bleToken = statusResponse["bleToken"] as? Int ?: return "Invalid token"
            val statusReport = sendCommandWaitforResponse(dataBytes, bleToken, 5, 14)
            return if (statusReport["cmd"] != "050f") "Unrecognized check status response, expected " + "050f"
            else {
                // Any lock_status other than "open", including a missing one, is reported as
                // Locked.
                if (statusReport["lock_status"] == "open") "Unlocked" else "Locked"
            }
        }
    }

    suspend fun unlock(data: String): String {
        Log.d("DropBluetooth", "LianluLockDevice.unlock")
        val dataBytes = hexToBytes(data)
        Log.d("DropBluetooth", "get token...")
        val tokenResponse = sendCommandWaitforResponse(dataBytes, 0, 6, 1.toByte())
        Log.d("DropBluetooth", "Message response: $tokenResponse")
        if (tokenResponse["cmd"] != "0602") return "Error in respond token"
        val bleToken = tokenResponse["bleToken"] as? Int ?: return "Invalid token"

        Log.d("DropBluetooth", "Request unlock...")
        // Set code 5 with exec code 1 requests unlocking. Only the reply code 0502 is checked, and
        // no other field is read.
        val unlockResponse = sendCommandWaitforResponse(dataBytes, bleToken, 5, 1)
        Log.d("DropBluetooth", "Message response: $unlockResponse")
        return if (unlockResponse["cmd"] != "0502") "Unrecognized unlock response"
        else "Unlock success"
    }
}

/*
 * Converts hex text to bytes, two characters per byte, beside a shared nullable key.
 */
package com.example.butterfly

var key: String? = null

fun hexToBytes(hex: String): ByteArray {
    return hex.chunked(2)
        .map { it.uppercase().toInt(16).toByte() }
        .toByteArray()
}

/*
 * Frames lock commands into variable-length packets and parses the replies. A packet has a fixed
 * first byte, a mask seed byte, then the key, command and length bytes and the data, all
 * XOR-masked, followed by a big-endian CRC-16 over everything before it. buildPacket always uses
 * mask 0x81 with seed 179. parseResponse derives the mask as seed minus 50, checks the length and
 * CRC, then maps the command code to a result map. Both sides call crc16 with the same parameters,
 * so the checksum matches only if every byte before it is identical.
 */
package com.example.butterfly;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;

public final class OmniPacketKt {
    public static final byte[] encodeCommand(byte bleKey, byte cmd, byte[] data) {
        return buildPacket(bleKey, cmd, data);
    }

    public static final Map decodeResponse(byte[] response) {
        return parseResponse(response);
    }

    private static final Map<String, Object> parseResponse(byte[] response) {
        ByteBuffer wrap;
        Log.d("ButterflyBluetooth", "_decodeResponse");
        Log.d("ButterflyBluetooth", "raw: " + ArraysKt.joinToString(response, "", "", "", -1, "...", UpperHexFormatter.INSTANCE));
        // 7 bytes is the smallest frame: 5 header bytes plus 2 CRC bytes with no data.
        if (response.length >= 7) {
            if (response[0] == -2) {
                // Header and data bytes are XOR-masked with (second byte - 50)
                byte mask = (byte) ((response[1] - 50) & 255);
                byte cmd = (byte) (response[3] ^ mask);
                byte dataLen = (byte) (response[4] ^ mask);
                String cmdHex = Integer.toString(cmd, 16);
                String dataLenHex = Integer.toString(dataLen, 16);
                Log.d("ButterflyBluetooth", "cmd: " + cmdHex + ", dataLen: " + dataLenHex);
                // The data length must be 0..29 and the frame must hold 5 header bytes, the data
                // and 2 CRC bytes.
                if (dataLen < 0 || dataLen >= 30 || dataLen + 7 > response.length) {
                    Log.d("ButterflyBluetooth", "error: data packet length byte mismatch.");
                    return MapsKt.mapOf(TuplesKt.to("Error", "packet format error"));
                }
                // The buffer starts zeroed, so fields read past dataLen come back as 0.
                byte[] data = new byte[30];
                int last = dataLen - 1;
                if (last >= 0) {
                    int index = 0;
                    while (true) {
                        int next = index + 1;
                        data[index] = (byte) ((response[index + 5] ^ mask) & 255);
                        if (index == last) {
                            break;
                        }
                        index = next;
                    }
                }
                wrap = ByteBuffer.wrap(data, 0, last);
                String responseCmdHex = Integer.toString(cmd, 16);
                Log.d("ButterflyBluetooth", "Omni3g response cmd: " + responseCmdHex);
                Log.d("ButterflyBluetooth", "Omni3g response data: " + ArraysKt.joinToString(ArraysKt.sliceArray(data, new IntRange(0, dataLen)), "", "", "", -1, "...", UpperHexFormatter.INSTANCE));
                wrap = ByteBuffer.wrap(response, dataLen + 5, 2);
                // Absolute big-endian read of the two CRC bytes, matching the high-byte-first
                // order in buildPacket.
                short checksum = wrap.getShort(dataLen + 5);
                Log.d("ButterflyBluetooth", "chksum = " + Integer.toString(checksum & 65535, 16));
                // The CRC covers the still-masked bytes 0..dataLen+4, as sent.
                short calculated = (short) crc16(32773, 65535, response, 0, dataLen + 5, true, true, 0);
                if (checksum != calculated) {
                    return MapsKt.mapOf(TuplesKt.to("Error", "packet CRC error"));
                }
                if (cmd == 17) {
                    // The returned key byte is what encodeCommand expects as its bleKey argument.
                    return MapsKt.mapOf(TuplesKt.to("cmd", "11"), TuplesKt.to("bleKey", Byte.valueOf(data[0])));
                }
                if (cmd == 33) {
                    wrap = ByteBuffer.wrap(data, 1, 4);
                    return MapsKt.mapOf(TuplesKt.to("cmd", "21"), TuplesKt.to("success", Boolean.valueOf(data[0] == 0)), TuplesKt.to("timestamp", Integer.valueOf(wrap.getInt(1))));
                }
                if (cmd == 21) {
                    wrap = ByteBuffer.wrap(data, 1, 4);
                    return MapsKt.mapOf(TuplesKt.to("cmd", "15"), TuplesKt.to("success", Boolean.valueOf(data[0] == 0)), TuplesKt.to("timestamp", Integer.valueOf(wrap.getInt(1))), TuplesKt.to("duration", Integer.valueOf(ByteBuffer.wrap(data, 5, 4).getInt(5))));
                } else if (cmd == 49) {
                    // Byte 1 is returned raw as the voltage, and pending_data is true when byte 2
                    // is 0.
                    return MapsKt.mapOf(TuplesKt.to("cmd", "31"), TuplesKt.to("lock_status", data[0] == 0 ? "open" : "closed"), TuplesKt.to("lock_bat_volt", Byte.valueOf(data[1])), TuplesKt.to("pending_data", Boolean.valueOf(data[2] == 0)), TuplesKt.to("timestamp", Integer.valueOf(ByteBuffer.wrap(data, 3, 4).getInt(3))));
                } else if (cmd == 81) {
                    wrap = ByteBuffer.wrap(data, 0, 4);
                    // Three big-endian ints at data offsets 0, 4 and 8.
                    return MapsKt.mapOf(TuplesKt.to("cmd", "51"), TuplesKt.to("timestamp", Integer.valueOf(wrap.getInt(0))), TuplesKt.to("duration", Integer.valueOf(ByteBuffer.wrap(data, 4, 4).getInt(4))), TuplesKt.to("user_id", Integer.valueOf(ByteBuffer.wrap(data, 8, 4).getInt(8))));
                } else if (cmd == 82) {
                    return MapsKt.mapOf(TuplesKt.to("cmd", "52"), TuplesKt.to("success", Boolean.valueOf(data[0] == 0)));
                } else {
                    return MapsKt.mapOf(TuplesKt.to("Error", "Unrecognized response"));
                }
            }
        }
        return MapsKt.mapOf(TuplesKt.to("Error", "packet format error"));
    }

    private static final byte[] buildPacket(byte bleKey, byte cmd, byte[] data) {
        // 30-byte scratch buffer, so data may be at most 23 bytes (5 header + 23 + 2 CRC).
        byte[] packet = new byte[30];
        packet[0] = -2;
        packet[1] = (byte) 179;
        // Header and data bytes are XOR-masked with 0x81
        if (cmd == 17) {
            // Command 17 sends an unmasked zero key byte; all others mask the key with 0x81.
            packet[2] = 0;
        } else {
            packet[2] = (byte) (bleKey ^ 129);
        }
        packet[3] = (byte) (cmd ^ 129);
        // Null data is treated as empty, which gives a 7-byte packet.
        int length = data == null ? 0 : data.length;
        int last = length - 1;
        if (last >= 0) {
            int index = 0;
            while (true) {
                int next = index + 1;
                packet[index + 5] = (byte) (data[index] ^ 129);
                if (index == last) {
                    break;
                }
                index = next;
            }
        }
        packet[4] = (byte) (129 ^ length);
        int crcOffset = length + 5;
        int crc = crc16(32773, 65535, packet, 0, crcOffset, true, true, 0);
        // The CRC goes high byte first, e.g. 2 data bytes put it at offsets 7 and 8.
        packet[crcOffset] = (byte) (crc >> 8);
        packet[crcOffset + 1] = (byte) (crc & 255);
        Log.d("ButterflyBluetooth", "packet: " + ArraysKt.joinToString(ArraysKt.sliceArray(packet, new IntRange(0, crcOffset + 1)), "", "", "", -1, "...", UpperHexFormatter.INSTANCE));
        // IntRange is inclusive, so the result is crcOffset + 2 bytes long.
        return ArraysKt.sliceArray(packet, new IntRange(0, crcOffset + 1));
    }

    // Bitwise CRC-16; refIn takes each byte LSB first, refOut reverses the result
    public static final int crc16(int polynomial, int init, byte[] data, int offset, int count, boolean refIn, boolean refOut, int xor) {
        // Stops at the end of data even if count asks for more, so a short array is summed only up
        // to its end.
        int index = offset;
        while (index < offset + count && index < data.length) {
            byte b = data[index];
            int bit = 0;
            while (true) {
                int nextBit = bit + 1;
                // With refIn the shift is bit itself, so bits are taken from the LSB up; without
                // refIn they are taken from the MSB down.
                int dataBit = ((b >> (7 - (refIn ? 7 - bit : bit))) & 1) == 1 ? 1 : 0;
                int topBit = ((init >> 15) & 1) == 1 ? 1 : 0;
                init <<= 1;
                // The register is never masked to 16 bits, so bits can build up above bit 15; only
                // bit 15 feeds back into the polynomial step.
                init = (topBit ^ dataBit) != 0 ? init ^ polynomial : init;
                if (nextBit > 7) {
                    break;
                }
                bit = nextBit;
            }
            index++;
        }
        // Integer.reverse moves the low 16 bits into the top half and >>> 16 brings them back down
        // reversed, which also drops the bits above 15; without refOut the & 65535 drops them
        // instead.
        return refOut ? (Integer.reverse(init) >>> 16) ^ xor : (init ^ xor) & 65535;
    }
}

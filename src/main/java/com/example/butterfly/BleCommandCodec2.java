/*
 * Encodes BLE device commands into single 16-byte AES blocks and decodes the device's encrypted
 * replies into maps. buildPacket writes a header (type byte, command byte, payload length), fills
 * the fields for that command and the 32-bit token, then encrypts with the shared key.
 * parseDecryptedResponse decrypts, chooses a branch by the first three plaintext bytes and pulls
 * typed fields into a map with a fixed "cmd" string. Both use AES/ECB with no padding, so each
 * packet and reply must be whole 16-byte blocks. Any combination that is not handled throws a
 * plain Exception, which sneakyThrow rethrows unchecked.
 */
package com.example.butterfly;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;

public final class BleCommandCodec2 {

    /**
     * Public entry point for replies; it throws for any header that parseDecryptedResponse does
     * not recognise, so callers must be ready for an exception rather than an empty map.
     */
    public static final Map<String, Object> decodeResponse(byte[] key, byte[] bytes) {
        return parseDecryptedResponse(key, bytes);
    }

    /**
     ** Creates a data packet ready for sending over BLE.
     ** @param key - AES encryption key
     ** @param bike_token - used as part of the data payload
     ** @param read_or_write - first byte of the payload
     ** @param cmd - command identifier
     ** @param write_data - optional data to send
     ** @return encrypted data packet to send over BLE
     */
    static final byte[] buildPacket(byte[] key, int bike_token, byte read_or_write, byte cmd, byte[] write_data) {
        try {
            // Exactly one AES block; bytes left unset stay zero, which pads short payloads.
            byte[] data = new byte[16];

            int payload_len = 0;
            data[0] = read_or_write;
            data[1] = cmd;
            // Each branch sets payload_len, the length value stored in byte 2, which also fixes
            // where the token goes.
            if (read_or_write == 1 && cmd == 1) {
                // Read bike token
                payload_len = 1;
                // With payload_len 1 the token step below is skipped, so this packet carries no
                // token.
                data[3] = 0;
            } else if (read_or_write == 2 && cmd == 1) {
                payload_len = 4;
            } else if (read_or_write == 2 && cmd == 4) {
                payload_len = 4;
            } else if (read_or_write == 4) {
                // Get battery state
                if (cmd == 1 || cmd == 3 || cmd == 5) {
                    payload_len = 4;
                } else {
                    throw new Exception("error");
                }
            } else if (read_or_write == 5 && cmd == 1) {
                // Get IMEI
                payload_len = 4;
            } else if (read_or_write == 6 && cmd == 1) {
                // Get ICCID
                payload_len = 4;
            } else if (read_or_write == 7 && cmd == 1) {
                payload_len = 4;
            } else if (read_or_write == 9) {
                // Get & Set lock time
                if (cmd == 3) {
                    payload_len = 8;
                    long unixTime = System.currentTimeMillis() / 1000L; // in seconds
                    // Writes the current time in seconds as a big-endian int at bytes 3 to 6;
                    // payload_len 8 then places the token after it.
                    ByteBuffer.wrap(data, 3, 4).putInt((int) unixTime);
                } else if (cmd == 1) {
                    payload_len = 4;
                } else {
                    throw new Exception("error");
                }
            } else if (read_or_write == 10 && cmd == 1) {
                payload_len = 4;
            } else if (read_or_write == 11 && cmd == 1) {
                payload_len = 4;
            } else if (read_or_write == 12 && cmd == 1) {
                payload_len = 5;
                // Needs write_data with at least one element; a null array throws
                // NullPointerException here, which the catch rethrows.
                data[3] = write_data[0];
            } else if ((read_or_write == 13 && cmd == 1) || (read_or_write == 14 && cmd == 1)) {
                payload_len = 4;
            } else {
                throw new Exception("error");
            }
            if (payload_len >= 4) {
                // Writes the token big-endian starting at byte payload_len - 1. For length 4 it
                // fills bytes 3 to 6, for length 5 bytes 4 to 7 (after write_data[0]), and for
                // length 8 bytes 7 to 10 (after the timestamp).
                ByteBuffer.wrap(data, payload_len - 1, 4).putInt(bike_token);
            }

            // Byte 2 carries the payload length
            data[2] = (byte) payload_len;

            // Logs the plaintext block in uppercase hex; a limit of -1 means the "..." marker is
            // never used.
            Log.d("BikeBluetooth", "payload: " + ArraysKt.joinToString(data, "", "", "", -1, "...", UpperHexFormatter.INSTANCE));

            // NoPadding works here only because data is exactly 16 bytes; the key must be a valid
            // AES length (16, 24 or 32 bytes).
            Cipher aes2 = Cipher.getInstance("AES/ECB/NoPadding");
            aes2.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return aes2.doFinal(data);
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only lets the compiler see that the
            // method ends here. Callers get the original exception, for example the
            // Exception("error") for an unsupported command.
            throw sneakyThrow(thrown);
        }
    }

    // Leaves write_data out when bit 0x10 of mask is set
    static byte[] buildPacketWithDefaults(byte[] key, int bike_token, byte read_or_write, byte cmd, byte[] write_data, int mask, Object marker) {
        // For example, a mask of 0x10 or 0x30 passes null, while 0x0F passes write_data on.
        return buildPacket(key, bike_token, read_or_write, cmd, (mask & 0x10) != 0 ? null : write_data);
    }

    /**
     ** Use AES to decrypt a byte array. Constructs a dictionary of information from the BLE response.
     ** @param key - AES encryption key
     ** @param bytes - response from BLE to decrypt
     ** @return a map describing the response
     */
    private static final Map<String, Object> parseDecryptedResponse(byte[] key, byte[] bytes) {
        try {
            Log.d("BikeBluetooth", "_decodeResponse");

            Log.d("BikeBluetooth", "raw: " + ArraysKt.joinToString(bytes, "", "", "", -1, "...", UpperHexFormatter.INSTANCE));

            // Decrypt response
            Cipher aes1 = Cipher.getInstance("AES/ECB/NoPadding");
            aes1.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            // Input must be a multiple of 16 bytes or doFinal throws; the output has the same
            // length as the input.
            byte[] decrypted = aes1.doFinal(bytes);

            Log.d(
                    "BikeBluetooth",
                    "decrypted. " + ArraysKt.joinToString(decrypted, "", "", "", -1, "...", UpperHexFormatter.INSTANCE)
            );

            // Inspect parsed data and construct a response
            Map<String, Object> result;
            // Bytes 0, 1 and 2 together choose the branch and each must match exactly; any other
            // mix ends in the final throw.
            if (decrypted[0] == 1) {
                if (decrypted[1] == 2 && decrypted[2] == 4) {
                    ByteBuffer bb = ByteBuffer.wrap(decrypted, 3, 4);
                    // An absolute getInt reads array bytes 3 to 6 big-endian, whatever the wrapped
                    // range is.
                    int bike_token = bb.getInt(3);
                    result = MapsKt.mapOf(TuplesKt.to("cmd", "0102"), TuplesKt.to("bleToken", Integer.valueOf(bike_token)));
                } else if (decrypted[1] == 3 && decrypted[2] == 1) {
                    // invalid_token is true only when byte 3 equals 1.
                    result = MapsKt.mapOf(TuplesKt.to("cmd", "0103"), TuplesKt.to("invalid_token", Boolean.valueOf(decrypted[3] == 1)));
                } else {
                    throw new Exception("Error");
                }
            } else if (decrypted[0] == 2) {
                if (decrypted[1] == 2 && decrypted[2] == 1) {
                    // Only a value of 2 maps to "open"; every other value, including 0 and 1, maps
                    // to "closed".
                    String lock_state = decrypted[3] == 2 ? "open" : "closed";
                    result = MapsKt.mapOf(TuplesKt.to("cmd", "0202"), TuplesKt.to("lock_status", lock_state));
                } else if (decrypted[1] == 3 && decrypted[2] == 1) {
                    // success is true only when the status byte is 0; any other value is reported
                    // as false.
                    result = MapsKt.mapOf(TuplesKt.to("cmd", "0203"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
                } else if (decrypted[1] == 5 && decrypted[2] == 1) {
                    result = MapsKt.mapOf(TuplesKt.to("cmd", "0205"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
                } else {
                    throw new Exception("Error");
                }
            } else if (decrypted[0] == 4) {

                if (decrypted[1] == 2 && decrypted[2] == 3) {
                    ByteBuffer bb = ByteBuffer.wrap(decrypted, 3, 2);
                    // Reads bytes 3 and 4 as a signed short and divides with integers, so 3700
                    // becomes 3.
                    int volt = bb.getShort(3) / 1000;
                    // The percentage is the raw signed byte 5, so values above 127 would appear
                    // negative.
                    result = MapsKt.mapOf(TuplesKt.to("cmd", "0402"), TuplesKt.to("lock_bat_volt", Integer.valueOf(volt)),
                            TuplesKt.to("lock_bat_pcent", Byte.valueOf(decrypted[5])));
                } else if (decrypted[1] == 4 && decrypted[2] == 2) {
                    ByteBuffer bb = ByteBuffer.wrap(decrypted, 3, 2);
                    // Bytes 3 and 4 are passed on unscaled as a signed short.
                    short volt = bb.getShort(3);
                    result = MapsKt.mapOf(TuplesKt.to("cmd", "0404"), TuplesKt.to("bike_bat_volt", Short.valueOf(volt)));
                } else if (decrypted[1] == 6 && decrypted[2] == 1) {
                    String lock_state = decrypted[3] == 2 ? "open" : "closed";
                    result = MapsKt.mapOf(TuplesKt.to("cmd", "0406"), TuplesKt.to("lock_status", lock_state));
                } else {
                    throw new Exception("Error");
                }
            } else if (decrypted[0] == 5 && decrypted[1] == 2 && decrypted[2] == 8) {
                // IntRange is inclusive, so indices 3 to 11 give 9 bytes, or 18 hex characters.
                byte[] imei = ArraysKt.sliceArray(decrypted, new IntRange(3, 11));
                result = MapsKt.mapOf(TuplesKt.to("cmd", "0502"),
                        TuplesKt.to("imei", ArraysKt.joinToString(imei, "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));
            } else if (decrypted[0] == 6 && decrypted[1] == 2 && decrypted[2] == 10) {
                // Indices 3 to 13 inclusive give 11 bytes, or 22 hex characters.
                byte[] iccid = ArraysKt.sliceArray(decrypted, new IntRange(3, 13));
                result = MapsKt.mapOf(TuplesKt.to("cmd", "0602"),
                        TuplesKt.to("iccid", ArraysKt.joinToString(iccid, "", "", "", -1, "...", UpperHexFormatter.INSTANCE)));
            } else if (decrypted[0] == 7 && decrypted[1] == 2 && decrypted[2] == 2) {
                // Takes everything from byte 3 to the end; a 16-byte reply gives 13 bytes, or 26
                // hex characters.
                String sw = ArraysKt.joinToString(ArraysKt.sliceArray(decrypted, new IntRange(3, decrypted.length - 1)), "", "", "", -1, "...",
                        UpperHexFormatter.INSTANCE);
                result = MapsKt.mapOf(TuplesKt.to("cmd", "0702"), TuplesKt.to("info", sw));
            } else if (decrypted[0] == 9 && decrypted[1] == 2 && decrypted[2] == 4) {
                ByteBuffer bb = ByteBuffer.wrap(decrypted, 3, 4);
                // Big-endian int from bytes 3 to 6, the same layout buildPacket uses for the
                // timestamp.
                int lock_time = bb.getInt(3);
                result = MapsKt.mapOf(TuplesKt.to("cmd", "0902"), TuplesKt.to("lock_time", Integer.valueOf(lock_time)));
            } else if (decrypted[0] == 9 && decrypted[1] == 2 && decrypted[2] == 1) {
                result = MapsKt.mapOf(TuplesKt.to("cmd", "0904"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
            } else if (decrypted[0] == 10 && decrypted[1] == 2 && decrypted[2] == 1) {
                result = MapsKt.mapOf(TuplesKt.to("cmd", "0A02"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
            } else if (decrypted[0] == 11 && decrypted[1] == 2 && decrypted[2] == 1) {
                // The mode is passed on as the raw byte 3.
                result = MapsKt.mapOf(TuplesKt.to("cmd", "0B02"), TuplesKt.to("op_mode", Byte.valueOf(decrypted[3])));
            } else if (decrypted[0] == 12 && decrypted[1] == 2 && decrypted[2] == 1) {
                result = MapsKt.mapOf(TuplesKt.to("cmd", "0C02"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
            } else if (decrypted[0] == 13 && decrypted[1] == 2 && decrypted[2] == 1) {
                result = MapsKt.mapOf(TuplesKt.to("cmd", "0D02"), TuplesKt.to("success", Boolean.valueOf(decrypted[3] == 0)));
            } else if (decrypted[0] == 14 && decrypted[1] == 2 && decrypted[2] == 4) {
                // Four version bytes are read from positions 3 to 6.
                result = MapsKt.mapOf(
                        TuplesKt.to("cmd", "0E02"),
                        TuplesKt.to("HW_ver", Byte.valueOf(decrypted[3])),
                        TuplesKt.to("Net_Protocol_ver", Byte.valueOf(decrypted[4])),
                        TuplesKt.to("FW_ver", Byte.valueOf(decrypted[5])),
                        TuplesKt.to("BLE_Protocol_ver", Byte.valueOf(decrypted[6]))
                );
            } else {
                throw new Exception("Error");
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is and no
        // checked exception has to be declared.
        throw (T) thrown;
    }
}

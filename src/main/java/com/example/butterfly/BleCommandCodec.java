/*
 * Turns lock commands into single 16-byte blocks encrypted with AES, and decrypts the lock's
 * replies into key-value maps. encryptCommand fills a random block with a command byte, a
 * subcommand byte, a payload length and a command-specific payload. It appends the session token
 * after payloads of four or more bytes, then encrypts with AES in ECB mode without padding.
 * decodeResponse decrypts with the same key and picks the map's shape from the first one or two
 * plaintext bytes; decode is its public entry. Both methods share one log tag and rethrow every
 * failure unchanged through sneakyThrow.
 */
package com.example.butterfly;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;

/** Encrypts BLE lock commands and decodes the lock's encrypted responses with AES. */
public final class BleCommandCodec {

    /**
     * Log tag shared by every debug message in both directions.
     */
    final private static String tag = "AcmeBluetooth";

    /**
     * Builds a 16-byte block (cmd, subcmd, payload length, payload, optional token; the rest stays random)
     * and encrypts it with the BLE key.
     */
    static final byte[] encryptCommand (final byte[] bleKey, final int bleToken, final byte cmd, final byte subcmd, final byte[] payload) {
        try {
            // Starting from random bytes means that every position not written below is random
            // filler on each call, including the tail after the payload or token.
            byte[] payloadArr = new byte[16];
            new Random().nextBytes(payloadArr);

            payloadArr[0] = cmd;
            payloadArr[1] = subcmd;
            // Default first payload byte; subcommands 12, 14 and 32 of command 5 keep this value
            // because they set only the length.
            payloadArr[3] = 1;
            // Only command 7 relies on this default length of 8, because its branches never set
            // payloadLen; with this length the token lands at bytes 11 to 14.
            int payloadLen = 8;

            switch (cmd) {
                case 6:
                    switch (subcmd) {
                        case 1:
                            payloadArr[3] = 1;
                            payloadLen = 1;
                            break;
                        case 3:
                            // Seconds since the epoch, truncated to int, are written least
                            // significant byte first into bytes 3 to 6, so 0x01020304 becomes 04
                            // 03 02 01.
                            int bleUnlockTokenTimestamp = (int) (System.currentTimeMillis() / 1_000);
                            payloadArr[3] = (byte) (bleUnlockTokenTimestamp & 0xFF);
                            payloadArr[4] = (byte) ((bleUnlockTokenTimestamp >>> 8) & 0xFF);
                            payloadArr[5] = (byte) ((bleUnlockTokenTimestamp >>> 16) & 0xFF);
                            payloadArr[6] = (byte) ((bleUnlockTokenTimestamp >>> 24) & 0xFF);
                            payloadLen = 4;
                            break;
                        default:
                            // Any other subcommand of command 6 is rejected, and the exception
                            // leaves through sneakyThrow.
                            throw new Exception("Error");
                    }
                    break;
                case 2:
                    if (subcmd == 1) {
                        payloadArr[3] = 1;
                        payloadLen = 1;
                    } else {
                        throw new Exception("error");
                    }
                    break;
                case 3:
                    if (subcmd == 1) {
                        payloadArr[3] = 1;
                        payloadLen = 1;
                    } else {
                        throw new Exception("error");
                    }
                    break;
                case 5:
                    switch (subcmd) {
                        case 1:
                            // Fills bytes 3 to 8 with six bytes of 0x30 and ignores the caller's
                            // payload.
                            for (int i = 0; i <= 5; i++) {
                                payloadArr[3 + i] = 0x30;
                            }
                            payloadLen = 6;
                            break;
                        case 3:
                        case 4:
                            // Needs a payload of at least 6 bytes; a shorter or null payload
                            // throws, and that exception is rethrown like the others.
                            for (int i = 0; i <= 5; i++) {
                                payloadArr[3 + i] = payload[i];
                            }
                            payloadLen = 6;
                            break;
                        case 12:
                        case 14:
                        case 32:
                            payloadLen = 1;
                            break;
                        case 33:
                            // Of the command 5 subcommands, only 3, 4 and 33 read the caller's
                            // payload, and this one reads only payload[0].
                            payloadArr[3] = payload[0];
                            payloadLen = 1;
                            break;
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                            // Sets the single payload byte to zero instead of leaving the default
                            // 1.
                            payloadArr[3] = 0;
                            payloadLen = 1;
                            break;
                        default:
                            throw new Exception("error");
                    }
                    break;
                case 7:
                    switch (subcmd) {
                        case 1:
                            // Copies payload[0..7] into bytes 3 to 10, while payloadLen keeps its
                            // default of 8.
                            for (int i = 0; i <= 7; i++) {
                                payloadArr[3 + i] = payload[i];
                            }
                            break;
                        case 3:
                            // Copies the second half, payload[8..15], so the payload must hold 16
                            // bytes here.
                            for (int i = 0; i <= 7; i++) {
                                payloadArr[3 + i] = payload[8 + i];
                            }
                            break;
                        default:
                            throw new Exception("error");
                    }
                    break;
                default:
                    throw new Exception("error");
            }

            // Only payloads of 4, 6 or 8 bytes carry the token; after a one-byte payload the bytes
            // stay random.
            if (payloadLen >= 4) {
                // wrap sets the position to payloadLen + 3, so putInt writes the token big-endian
                // right after the payload: bytes 7 to 10 for length 4, 9 to 12 for length 6, and
                // 11 to 14 for length 8.
                ByteBuffer dataBuffer = ByteBuffer.wrap(payloadArr, payloadLen + 3, 4);
                dataBuffer.putInt(bleToken);
            }

            // The length byte is written last and counts only the payload, not the appended token.
            payloadArr[2] = (byte) payloadLen;

            Log.d(tag,"payload: " + ArraysKt.joinToString(payloadArr, "", "", "", -1, "...", UpperHexFormatter.INSTANCE));

            // NoPadding works because the block is exactly 16 bytes, giving one 16-byte ciphertext
            // block; bleKey must be 16, 24 or 32 bytes long, or init throws.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(
                    Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(bleKey, "AES")
            );
            return cipher.doFinal(payloadArr);
        } catch (Throwable t) {
            // Checked cipher exceptions and the Exceptions thrown above leave the method
            // unwrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Decrypts data with bleKey and returns a map whose "cmd" entry usually gives the first two
     * plaintext bytes as hex, plus fields read from fixed offsets; any unrecognised reply throws.
     */
    static final private Map<String, Object> decodeResponse (final byte[] bleKey, final byte[] data) {
        try {
            Log.d(tag,"_decodeResponse");
            Log.d(tag,"raw: " + ArraysKt.joinToString(data, "", "", "", -1, "...", UpperHexFormatter.INSTANCE));
            // With NoPadding, data must be a multiple of 16 bytes long, or doFinal throws.
            final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    new SecretKeySpec(bleKey, "AES")
            );
            byte[] data2 = cipher.doFinal(data);
            Log.d(tag,"decrypted. " + ArraysKt.joinToString(data2, "", "", "", -1, "...", UpperHexFormatter.INSTANCE));
            // The token reply is recognised only when its length byte is also 4.
            if (data2[0] == 6 && data2[1] == 2 && data2[2] == 4) {
                // getInt(3) is an absolute index on the whole array, so it reads bytes 3 to 6
                // big-endian, the same order encryptCommand uses when writing the token.
                ByteBuffer dataBuffer = ByteBuffer.wrap(data2,3,4);
                return MapsKt.mapOf(
                        TuplesKt.to("cmd","0602"),
                        TuplesKt.to("bleToken", dataBuffer.getInt(3))
                );
            } else if (data2[0] == 6 && data2[1] == 4) {
                // A zero status at byte 3 means success, here and in every other "success" entry.
                return MapsKt.mapOf(
                        TuplesKt.to("cmd","0604"),
                        TuplesKt.to("success", data2[3] == 0)
                );
            } else if (data2[0] == 2 && data2[1] == 2) {
                // Reads bytes 3 and 4 as a signed big-endian short, so 0x01 0x2C gives 300; the
                // percentage at byte 5 is a signed byte.
                ByteBuffer dataBuffer = ByteBuffer.wrap(data2,3,2);
                return MapsKt.mapOf(
                        TuplesKt.to("cmd","0202"),
                        TuplesKt.to("bike_bat_volt", dataBuffer.getShort(3)),
                        TuplesKt.to("lock_bat_pcent", data2[5])
                );
            } else if (data2[0] == 5) {
                if (data2[1] == 2) {
                    return MapsKt.mapOf(
                            TuplesKt.to("cmd","0502"),
                            TuplesKt.to("success", data2[3] == 0)
                    );
                } else if (data2[1] == 13) {
                    // Subcommand 13 is reported with an empty cmd string.
                    return MapsKt.mapOf(
                            TuplesKt.to("cmd", ""),
                            TuplesKt.to("success", data2[3] == 0)
                    );
                } else if (data2[1] == 8) {
                    return MapsKt.mapOf(
                            TuplesKt.to("cmd","0508"),
                            TuplesKt.to("success", data2[3] == 0)
                    );
                } else if (data2[1] == 15) {
                    // A zero at byte 3 maps to "open", and any other value maps to "closed".
                    final String lockStatus = data2[3] == 0? "open" : "closed";
                    return MapsKt.mapOf(
                            TuplesKt.to("cmd", "050f"),
                            TuplesKt.to("lock_status", lockStatus)
                    );
                } else if (data2[1] == 5) {
                    return MapsKt.mapOf(
                            TuplesKt.to("cmd","0505"),
                            TuplesKt.to("success", data2[3] == 0)
                    );
                } else if (data2[1] == 32) {
                    return MapsKt.mapOf(
                            TuplesKt.to("cmd","0520"),
                            TuplesKt.to("success", data2[3] == 0)
                    );
                } else if (data2[1] == 33) {
                    return MapsKt.mapOf(
                            TuplesKt.to("cmd","0521"),
                            TuplesKt.to("success", data2[3] == 0)
                    );
                } else if (data2[1] == 34) {
                    // Two big-endian shorts sit at bytes 11 and 12 and at bytes 13 and 14; the
                    // single-byte fields are signed Java bytes, so values above 127 come out
                    // negative.
                    final ByteBuffer currentChargingBuffer = ByteBuffer.wrap(data2,11,2);
                    final ByteBuffer unlockCountBuffer = ByteBuffer.wrap(data2,13,2);
                    return MapsKt.mapOf(
                            TuplesKt.to("cmd","0522"),
                            TuplesKt.to("status_byte", data2[3]),
                            TuplesKt.to("", data2[4]),
                            TuplesKt.to("gsm_status", data2[5]),
                            TuplesKt.to("online_time", data2[6]),
                            TuplesKt.to("", data2[7]),
                            TuplesKt.to("gps_status", data2[8]),
                            TuplesKt.to("gps_time", data2[9]),
                            TuplesKt.to("sat_count", data2[10]),
                            TuplesKt.to("cur_charging", currentChargingBuffer.getShort(11)),
                            TuplesKt.to("unlock_count", unlockCountBuffer.getShort(13))
                    );
                } else if (data2[1] == 35) {
                    // Joins bytes 3 to 9 inclusive, seven bytes, with no separators.
                    return MapsKt.mapOf(
                            TuplesKt.to("cmd","0523"),
                            TuplesKt.to("", ArraysKt.joinToString(ArraysKt.sliceArray(data2, new IntRange(3,9)), "", "", "", -1, "...", UpperHexFormatter.INSTANCE))
                    );
                } else if (data2[1] == 36) {
                    // The slice length comes from the length byte: IntRange is inclusive, so
                    // data2[2] = 4 takes bytes 3 to 6.
                    return MapsKt.mapOf(
                            TuplesKt.to("cmd","0524"),
                            TuplesKt.to("version", ArraysKt.joinToString(ArraysKt.sliceArray(data2, new IntRange(3,2+ data2[2])), "", "", "", -1, "...", UpperHexFormatter.INSTANCE))
                    );
                } else if (data2[1] == 40) {
                    // Joins eleven bytes, 3 to 13 inclusive.
                    return MapsKt.mapOf(
                            TuplesKt.to("cmd","0528"),
                            TuplesKt.to("iccid", ArraysKt.joinToString(ArraysKt.sliceArray(data2, new IntRange(3,13)), "", "", "", -1, "...", UpperHexFormatter.INSTANCE))
                    );
                } else {
                    // Unrecognised subcommands of command 5 throw a plain Exception, as
                    // unrecognised commands do below.
                    throw new Exception("Error");
                }
            } else {
                throw new Exception("Error");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Public entry that passes its arguments straight to the private decoder.
     */
    public static final Map<String, Object> decode(byte[] bleKey, byte[] data) {
        return decodeResponse(bleKey, data);
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Builds and reads 16-byte AES/ECB command blocks for a Bluetooth lock, filling unused bytes with
 * random data so each encrypted block differs. encryptFrame writes a fixed marker, the command,
 * the parameter and a 1. buildPayload instead writes the command, the parameter, a length byte,
 * the command's data bytes and then a big-endian timestamp. parseDecrypted decrypts one block and
 * picks a result map from its first bytes; callers read the "cmd", "success" or "Error" keys.
 * Every cipher call uses NoPadding, so the key must be 16, 24 or 32 bytes and the response must be
 * a whole number of 16-byte blocks.
 */
package com.example.butterfly;

import android.util.Log;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class BleCryptoKt {
    public static final byte[] encryptCommand(byte[] key, byte cmd, byte param) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encryptFrame(key, cmd, param);
    }

    public static final Map decryptResponse(byte[] key, byte[] data) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return parseDecrypted(key, data);
    }

    private static final byte[] encryptFrame(byte[] key, byte cmd, byte param) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // One 16-byte AES block; the random fill is what remains in every byte the code doesn't
        // overwrite.
        byte[] frame = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(frame);
        // parseDecrypted checks for the same marker value in its first branch and reports it as
        // "CB".
        frame[0] = -53;
        frame[1] = cmd;
        frame[2] = param;
        frame[3] = 1;
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(frame);
    }

    /**
     * Layout: [0]=cmd, [1]=param, [2]=payloadLen, [3..3+payloadLen)=data, then a 4-byte timestamp,
     * with random bytes after it; e.g. cmd 7 param 1 puts data[0..7] at 3..10, the timestamp at
     * 11..14 and leaves byte 15 random.
     */
    static final byte[] buildPayload(byte[] key, int timestamp, byte cmd, byte param, byte[] data) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        try {
            byte[] payload;
            int payloadLen;
            int i;
            payload = new byte[16];
            new SecureRandom().nextBytes(payload);
            payload[0] = cmd;
            payload[1] = param;
            // For one-byte commands this 1 is the whole data field; the longer cases overwrite it.
            payload[3] = 1;
            if (cmd == 1 && param == 1) {
                payloadLen = 1;
            } else {
                if (cmd == 2 && param == 1) {
                    payloadLen = 1;
                } else {
                    if (cmd == 3 && param == 1) {
                        payloadLen = 1;
                    }
                    else {
                        if (cmd == 5) {
                            // With no data, cmd 5 param 1 or 3 fills bytes 3..8 with a fixed
                            // filler byte.
                            if ((param == 1 || param == 3) && data == null) {
                                i = 0;
                                do {
                                    int index = i;
                                    i++;
                                    payload[index + 3] = (byte)0x30;
                                } while (i <= 5);

                                payloadLen = 6;
                            } else {
                                // data must hold at least 6 bytes here, or the copy throws
                                // ArrayIndexOutOfBoundsException.
                                if (param == 1 || param == 3) {
                                    i = 0;
                                    do {
                                        int index = i;
                                        i++;
                                        payload[index + 3] = data[index];
                                    } while (i <= 5);

                                    payloadLen = 6;
                                } else {
                                    if (param == 8) {
                                        throw new Exception("error");
                                    }
                                    // Only params 12, 14 and 20 pass, and each sends one data
                                    // byte.
                                    if (!(param == 12) && !(param == 14) && !(param == 20)) {
                                        throw new Exception("error");
                                    }
                                    payloadLen = 1;
                                }
                            }
                        } else {
                            // cmd 6 is accepted only with param 1; any other param falls through
                            // to the cmd != 7 check and throws.
                            if (!(cmd == 6 && param == 1)) {
                                if (cmd != 7) {
                                    throw new Exception("error");
                                }
                                if (param == 1) {
                                    i = 0;
                                    do {
                                        int index = i;
                                        i++;
                                        payload[index + 3] = data[index];
                                    } while (i <= 7);

                                    payloadLen = 8;
                                } else {
                                    if (param == 3) {
                                        i = 0;
                                        do {
                                            int index = i;
                                            i++;
                                            // Param 3 sends the second 8-byte half of data, so
                                            // data needs at least 16 bytes.
                                            payload[index + 3] = data[index + 8];
                                        } while (i <= 7);

                                        payloadLen = 8;
                                    } else {
                                        throw new Exception("error");
                                    }
                                }
                            } else {
                                payloadLen = 1;
                            }
                        }
                    }
                }
            }
            // ByteBuffer is big-endian by default; the largest offset, 3 + 8 = 11, still fits the
            // 4 bytes before the block ends at 15.
            ByteBuffer.wrap(payload, payloadLen + 3, 4).putInt(timestamp);
            payload[2] = (byte)payloadLen;
            Log.d("ButterflyBluetooth", "payload: " + ArraysKt.joinToString(payload, "", "", "", -1, "...", UpperHexFormatter.INSTANCE));
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(payload);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Default-argument bridge: bit 4 of mask leaves data unset
    static byte[] buildPayloadWithDefaults(byte[] key, int timestamp, byte cmd, byte param, byte[] data, int mask, Object marker)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Bit 0x10 of mask marks data as omitted, which sends cmd 5 param 1/3 down the filler path
        // in buildPayload.
        return buildPayload(key, timestamp, cmd, param, (mask & 0x10) != 0 ? null : data);
    }


    private static final Map<String, Object> parseDecrypted(byte[] key, byte[] data) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Log.d("ButterflyBluetooth", "_decodeResponse");
        Log.d("ButterflyBluetooth", "raw: " + ArraysKt.joinToString(data, "", "", "", -1, "...", UpperHexFormatter.INSTANCE));
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // doFinal throws IllegalBlockSizeException if data is not a multiple of 16 bytes.
        data = cipher.doFinal(data);
        Log.d("ButterflyBluetooth", "decrypted. " + ArraysKt.joinToString(data, "", "", "", -1, "...", UpperHexFormatter.INSTANCE));
        // Acknowledgement form: success when byte 4 is 0, and cmd_param is bytes 1 and 2 as
        // lowercase hex, e.g. {0x05, 0x01} gives "0501".
        if(data[0] == -53 && data[1] < 8 && data[3] == 1 && data[4] < 2) {
            Pair[] pairs = new Pair[]{TuplesKt.to("cmd", "CB"), TuplesKt.to("cmd_param", ArraysKt.joinToString(CollectionsKt.toByteArray(ArraysKt.toList(data).subList(1, 3)), "", "", "", -1, "...", LowerHexFormatter.INSTANCE)), TuplesKt.to("success", Boolean.valueOf(data[4] == 0))};
            return MapsKt.mapOf(pairs);
        }
        else if(data[0] == 6 && data[1] == 2) {
            // getInt(3) uses an absolute index into the whole array, so it reads bytes 3..6
            // big-endian whatever the wrap offset.
            ByteBuffer buffer = ByteBuffer.wrap(data, 3, 4);
            Pair[] pairs = new Pair[]{TuplesKt.to("cmd", "0602"), TuplesKt.to("bleToken", Integer.valueOf(buffer.getInt(3)))};
            return MapsKt.mapOf(pairs);
        }
        else if(data[0] == 2 && data[1] == 2) {
            byte level = data[3];
            // A level outside 0..100 is reported as a failure and the level is left out of the
            // map.
            if(level >= 0 && level <= 100) {
                Pair[] pairs = new Pair[]{TuplesKt.to("cmd", "0202"), TuplesKt.to("lock_bat_pcent", Byte.valueOf(data[3])), TuplesKt.to("success", Boolean.valueOf(true))};
                return MapsKt.mapOf(pairs);
            }
            else {
                Pair[] pairs = new Pair[]{TuplesKt.to("cmd", "0202"), TuplesKt.to("success", Boolean.valueOf(false))};
                return MapsKt.mapOf(pairs);
            }
        }
        else if(data[0] == 5 && data[1] == 2) {
            // For this and the later status replies, byte 3 equal to 0 means success.
            Pair[] pairs = new Pair[]{TuplesKt.to("cmd", "0502"), TuplesKt.to("success", Boolean.valueOf(data[3] == 0))};
            return MapsKt.mapOf(pairs);
        }
        else if(data[0] == 5 && data[1] == 8) {
            Pair[] pairs = new Pair[]{TuplesKt.to("cmd", "0508"), TuplesKt.to("success", Boolean.valueOf(data[3] == 0))};
            return MapsKt.mapOf(pairs);
        }
        else if(data[0] == 5 && data[1] == 15) {
            // Byte 3 equal to 0 reads as "open"; any other value reads as "closed".
            Pair[] pairs = new Pair[]{TuplesKt.to("cmd", "050f"), TuplesKt.to("lock_status", data[3] == 0?"open":"closed")};
            return MapsKt.mapOf(pairs);
        }
        else if(data[0] == 5 && data[1] == 5) {
            Pair[] pairs = new Pair[]{TuplesKt.to("cmd", "0505"), TuplesKt.to("success", Boolean.valueOf(data[3] == 0))};
            return MapsKt.mapOf(pairs);
        }
        else if(data[0] == 5 && data[1] == 13) {
            Pair[] pairs = new Pair[]{TuplesKt.to("cmd", "050d"), TuplesKt.to("success", Boolean.valueOf(data[3] == 0))};
            return MapsKt.mapOf(pairs);
        }
        else if(data[0] == 5 && data[1] == 21) {
            Pair[] pairs = new Pair[]{TuplesKt.to("cmd", "0515"), TuplesKt.to("success", Boolean.valueOf(data[3] == 0))};
            return MapsKt.mapOf(pairs);
        }
        else if(data[0] == 7 && data[1] == 3) {
            Pair[] pairs = new Pair[]{TuplesKt.to("cmd", "0703"), TuplesKt.to("success", Boolean.valueOf(data[3] == 0))};
            return MapsKt.mapOf(pairs);
        }
        else if(data[0] == 3 && data[1] == 2) {
            Pair[] pairs = new Pair[]{TuplesKt.to("cmd", "0302"), TuplesKt.to("success", Boolean.valueOf(data[3] == 0))};
            return MapsKt.mapOf(pairs);
        }
        else {
            // An unknown reply comes back as a map with a single "Error" entry instead of an
            // exception.
            return MapsKt.mapOf(TuplesKt.to("Error", "Unrecognized response"));
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

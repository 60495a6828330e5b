/*
 * Converts one byte to two uppercase hex digits, as the Kotlin one-argument function that
 * BleCommandCodec2 passes to joinToString.
 */
package com.example.butterfly;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class UpperHexFormatter extends Lambda implements Function1 {
    public static final UpperHexFormatter INSTANCE = new UpperHexFormatter();

    public UpperHexFormatter() {
        super(1);
    }

    public final CharSequence toUpperHex(byte b) {
        // Masking with 255 keeps the result at two digits, so -1 gives "FF" and 10 gives "0A".
        return String.format("%02X", b & 255);
    }

    @Override // Function1
    public Object invoke(Object value) {
        return toUpperHex(((Number) value).byteValue());
    }
}

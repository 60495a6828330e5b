/*
 * Converts one byte to two lowercase hex digits, as a Kotlin one-argument function for
 * joinToString.
 */
package com.example.butterfly;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class LowerHexFormatter extends Lambda implements Function1 {
    public static final LowerHexFormatter INSTANCE = new LowerHexFormatter();

    public LowerHexFormatter() {
        super(1);
    }

    public final CharSequence toLowerHex(byte b) {
        // Masking with 255 turns the signed byte into 0 to 255, so -1 gives "ff" and not a
        // sign-extended value.
        return String.format("%02x", b & 255);
    }

    @Override // Function1
    public Object invoke(Object value) {
        // Accepts any Number and narrows it to a byte, so 300 becomes 44, which gives "2c".
        return toLowerHex(((Number) value).byteValue());
    }
}

package com.example.butterfly;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Arrays;

public final class LowerHexFormatter extends Lambda implements Function1 {
    public static final LowerHexFormatter INSTANCE = new LowerHexFormatter();

    public LowerHexFormatter() {
        super(1);
    }

    public final CharSequence toLowerHex(byte b) {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Object[] args = {Integer.valueOf(b & 255)};
        String format = String.format("%02x", Arrays.copyOf(args, args.length));
        return format;
    }

    @Override // Function1
    public Object invoke(Object value) {
        return toLowerHex(((Number) value).byteValue());
    }
}

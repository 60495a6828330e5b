package com.example.butterfly;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Arrays;

public final class UpperHexFormatter extends Lambda implements Function1 {
    public static final UpperHexFormatter INSTANCE = new UpperHexFormatter();

    public UpperHexFormatter() {
        super(1);
    }

    public final CharSequence toUpperHex(byte b) {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Object[] args = {Integer.valueOf(b & 255)};
        String format = String.format("%02X", Arrays.copyOf(args, args.length));
        return format;
    }

    @Override // Function1
    public Object invoke(Object value) {
        return toUpperHex(((Number) value).byteValue());
    }
}

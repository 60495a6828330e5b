package com.example.butterfly;

import e.a0.d.v;

import java.util.Arrays;

public final class LowerHexFormatter extends e.a0.d.m implements e.a0.c.l {
    public static final LowerHexFormatter INSTANCE = new LowerHexFormatter();

    public LowerHexFormatter() {
        super(1);
    }

    public final CharSequence toLowerHex(byte b) {
        v stringCompanion = v.a;
        Object[] args = {Integer.valueOf(b & 255)};
        String format = String.format("%02x", Arrays.copyOf(args, args.length));
        return format;
    }

    @Override // e.a0.c.l
    public Object invoke(Object value) {
        return toLowerHex(((Number) value).byteValue());
    }
}

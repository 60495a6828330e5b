package com.example.butterfly;

import e.a0.d.v;

import java.util.Arrays;

public final class UpperHexFormatter extends e.a0.d.m implements e.a0.c.l {
    public static final UpperHexFormatter INSTANCE = new UpperHexFormatter();

    public UpperHexFormatter() {
        super(1);
    }

    public final CharSequence toUpperHex(byte b) {
        v stringCompanion = v.a;
        Object[] args = {Integer.valueOf(b & 255)};
        String format = String.format("%02X", Arrays.copyOf(args, args.length));
        return format;
    }

    @Override // e.a0.c.l
    public Object invoke(Object value) {
        return toUpperHex(((Number) value).byteValue());
    }
}

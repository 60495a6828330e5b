// Stand-in for Google Play services' precondition helper, under the name the code calls: a checks
// that a reference is not null.
package com.google.android.gms.common.internal;

public final class r {
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}

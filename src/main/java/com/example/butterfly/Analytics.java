package com.example.butterfly;

/** Keeps the payment sheet's outcome in key, which MainActivity's next resume answers with. */
final class Analytics {
    /**
     * Replaces whatever key held; only the latest result is kept.
     */
    static void reportPaymentResult(String result) {
        HexKeysKt.setKey(result);
    }
}

// Stand-in for Stripe's PaymentConfiguration (Stripe's SDK is a billing service): keeps the
// publishable key in the app's preferences; getInstance before init fails.
package com.stripe.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Unlike Stripe's class, this stub keeps only the publishable key; the account id that Stripe's
 * init can also take is absent.
 */
public final class PaymentConfiguration {
    private final String publishableKey;

    private PaymentConfiguration(String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public String getPublishableKey() {
        return publishableKey;
    }

    public static void init(Context context, String publishableKey) {
        preferences(context).edit().putString("publishable_key", publishableKey).apply();
    }

    public static PaymentConfiguration getInstance(Context context) {
        String publishableKey = preferences(context).getString("publishable_key", null);
        if (publishableKey == null) {
            throw new IllegalStateException("PaymentConfiguration is not initialized: call PaymentConfiguration.init first");
        }
        return new PaymentConfiguration(publishableKey);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("PaymentConfiguration", Context.MODE_PRIVATE);
    }
}

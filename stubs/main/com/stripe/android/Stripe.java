// Stand-in for Stripe's Stripe client (a billing service): confirmPayment starts the confirmation
// screen for a result, which comes back through the activity's onActivityResult. The screen
// stands in for Stripe's and answers unpaid: it finishes with RESULT_CANCELED.
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.stripe.android.model.ConfirmPaymentIntentParams;

public final class Stripe {
    public static final int PAYMENT_REQUEST_CODE = 50000;

    private final String publishableKey;
    private final String stripeAccountId;

    /**
     * The context is ignored here, unlike Stripe's client, which keeps it to make its requests.
     */
    public Stripe(Context context, String publishableKey, String stripeAccountId) {
        this.publishableKey = publishableKey;
        this.stripeAccountId = stripeAccountId;
    }

    public void confirmPayment(Activity activity, ConfirmPaymentIntentParams confirmPaymentIntentParams) {
        Intent intent = new Intent(activity, ConfirmationActivity.class)
                .putExtra("payment_method_id", confirmPaymentIntentParams.getPaymentMethodId())
                .putExtra("client_secret", confirmPaymentIntentParams.getClientSecret())
                .putExtra("publishable_key", publishableKey)
                .putExtra("stripe_account_id", stripeAccountId);
        activity.startActivityForResult(intent, PAYMENT_REQUEST_CODE);
    }

    public static final class ConfirmationActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}

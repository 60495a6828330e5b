/*
 * Screen that takes a Stripe setup intent secret from its launching intent and shows PaymentSheet
 * with it, so the user can add a payment method. When the sheet returns, the outcome is reported
 * to Analytics and logged, and the activity closes itself.
 */
package com.example.butterfly;

import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;

import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import kotlin.jvm.internal.Intrinsics;

public final class DrewActivity extends ComponentActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the extras or the "setupIntentSecret" entry is missing, secret is null, and
        // checkNotNull then throws, so the screen fails in onCreate.
        Bundle extras = getIntent().getExtras();
        String secret = extras == null ? null : extras.getString("setupIntentSecret");
        Intrinsics.checkNotNull(secret);

        // The callback routes every sheet result to handlePaymentResult for this activity.
        PaymentSheet paymentSheet =
                new PaymentSheet(DrewActivity.this, (paymentSheetResult) -> DrewActivity.handlePaymentResult(DrewActivity.this, paymentSheetResult ));

        // Only the merchant display name is set; the other configuration options are passed as
        // null.
        PaymentSheet.Configuration configuration =
                new PaymentSheet.Configuration("Acme Rides",null, null, null);

        paymentSheet.presentWithSetupIntent(secret, configuration);
    }

    // Reports the payment sheet outcome and closes the screen.
    static final private void handlePaymentResult(DrewActivity activity, PaymentSheetResult paymentSheetResult) {
        // Results that are none of the three known types skip reporting and are only logged below.
        if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            Analytics.reportPaymentResult("success");
            Log.d("addPMSuccess","Add PM Success");
        }
        else if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
            Analytics.reportPaymentResult("canceled");
            Log.d("addPMCancelled","Add PM Cancelled");
        }
        else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            Analytics.reportPaymentResult("failed");
            Log.d("addPMFailed","Add PM Failed");
        }
        Log.d("payment sheet result", paymentSheetResult.toString());
        // The activity finishes on every outcome, including cancellation and failure.
        activity.finish();
    }

}

// Stand-in for Stripe's PaymentSheet (a billing service): no sheet is shown; presenting it reports
// its outcome to the callback on the main thread, Canceled unless a test's own call to
// setNextResult chose another.
package com.stripe.android.paymentsheet;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

public final class PaymentSheet {
    private static PaymentSheetResult nextResult;

    private final PaymentSheetResultCallback callback;

    public PaymentSheet(ComponentActivity activity, PaymentSheetResultCallback callback) {
        this.callback = callback;
    }

    /** For tests only: the outcome that the next presented sheet reports. */
    public static void setNextResult(PaymentSheetResult result) {
        nextResult = result;
    }

    public void presentWithSetupIntent(String setupIntentClientSecret, Configuration configuration) {
        // The client secret and configuration are ignored; Stripe's sheet uses them to load the
        // setup intent.
        PaymentSheetResult result = nextResult == null ? new PaymentSheetResult.Canceled() : nextResult;
        nextResult = null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onPaymentSheetResult(result));
    }

    public interface PaymentSheetResultCallback {
        void onPaymentSheetResult(PaymentSheetResult paymentSheetResult);
    }

    public static final class Configuration {
        public Configuration(String merchantDisplayName, Object customer, Object googlePay,
                             ColorStateList primaryButtonColor) {
        }
    }
}

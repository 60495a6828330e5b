// Stand-in for Stripe's ConfirmPaymentIntentParams: the payment method and the payment intent's
// client secret that a confirmation acts on.
package com.stripe.android.model;

public final class ConfirmPaymentIntentParams {
    private final String paymentMethodId;
    private final String clientSecret;

    private ConfirmPaymentIntentParams(String paymentMethodId, String clientSecret) {
        this.paymentMethodId = paymentMethodId;
        this.clientSecret = clientSecret;
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodId(String paymentMethodId, String clientSecret) {
        return new ConfirmPaymentIntentParams(paymentMethodId, clientSecret);
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}

/*
 * Drives the stripe_native channel under Robolectric. init_payment_config answers with a fixed
 * string. open_add_payment_method stays unanswered until the host returns from the started
 * DrewActivity, and then answers with the payment sheet's outcome. The payment-intent confirmation
 * answers only once its started activity returns, and that activity must have received the four
 * values as string extras.
 */
package com.example.butterfly

import com.example.butterfly.host.PhoneHost
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StripeTest {
    private lateinit var host: PhoneHost

    @Before
    fun launch() {
        host = PhoneHost()
    }

    private fun stripe(method: String, arguments: Map<String, String>) = host.send("com.dropmobility/stripe_native", method, arguments)

    @Test
    fun initPaymentConfig() {
        assertEquals(
            "initialized_stripe_sdk_payment_config",
            stripe("@method/init_payment_config", mapOf("stripePKey" to "pk_test_1")).value
        )
    }

    @Test
    fun addPaymentMethodAnswersWithTheSheetOutcomeOnResume() {
        val canceled = stripe("@method/open_add_payment_method", mapOf("secret" to "seti_1_secret"))
        // With no next result set, the outcome is "canceled", and the reply comes only after the
        // host returns from the started activity.
        assertFalse(canceled.answered)
        assertEquals(DrewActivity::class.java.name, host.returnFromStartedActivity()!!.component!!.className)
        assertEquals("canceled", canceled.value)

        // With Completed as the next outcome, the reply must be "success". Once it has been
        // answered, key must be back to null.
        PaymentSheet.setNextResult(PaymentSheetResult.Completed())
        val completed = stripe("@method/open_add_payment_method", mapOf("secret" to "seti_2_secret"))
        host.returnFromStartedActivity()
        assertEquals("success", completed.value)
        assertNull(key)
    }

    @Test
    fun confirmPaymentIntentAnswersOnceStripeReturns() {
        stripe("@method/init_payment_config", mapOf("stripePKey" to "pk_test_1"))
        val reply = stripe(
            "@method/stripe_sdk_confirm_payment_intent",
            mapOf("payment_method_id" to "pm_1", "payment_intent_client_secret" to "pi_1_secret", "connected_account_id" to "acct_1")
        )
        assertFalse(reply.answered)
        // The intent carries the method id, the client secret, the publishable key given at init
        // and the account id, each under its own extra name.
        val confirmation = host.returnFromStartedActivity()!!
        assertEquals(
            listOf("pm_1", "pi_1_secret", "pk_test_1", "acct_1"),
            listOf("payment_method_id", "client_secret", "publishable_key", "stripe_account_id").map { confirmation.getStringExtra(it) }
        )
        assertEquals("Payment Confirmed By Stripe SDK", reply.value)
    }
}

/*
 * Hosts the Flutter app and connects two method channels to native code: one drives four kinds of
 * Bluetooth lock device, and the other drives Stripe payment setup and confirmation.
 * configureFlutterEngine wires both channels. Each incoming call is queued as a main-thread
 * coroutine and dispatched by method name in the companion helpers. The lock device objects sit in
 * boxes that are created once per engine configuration and read by every later call on that
 * channel. The two payment flows that leave this activity park their reply in a handler field,
 * which onResume or onActivityResult invokes once and then clears.
 */
package com.example.butterfly

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : FlutterActivity() {

    private var addPaymentCompleteHandler: (() -> Unit)? = null

    /**
     * Replaces any handler still waiting, so only the most recent open request gets answered.
     */
    fun setAddPaymentCompleteHandler(handler: () -> Unit) {
        addPaymentCompleteHandler = handler
    }

    /**
     * Holds the pending reply for the confirm-payment call until the next onActivityResult
     * consumes it. It is reset to null afterwards.
     */
    private var confirmPaymentCompleteHandler: (() -> Unit)? = null

    fun setConfirmPaymentCompleteHandler(handler: () -> Unit) {
        confirmPaymentCompleteHandler = handler
    }

    companion object {

        /**
         * Public forwarder to confirmPaymentWithStripe with the same arguments. It returns
         * nothing, so callers learn the outcome only through confirmPaymentCompleteHandler.
         */
        fun confirmPaymentIntent(
            activity: MainActivity,
            paymentMethodId: String,
            paymentIntentClientSecret: String,
            connectedAccountId: String
        ) {
            confirmPaymentWithStripe(activity, paymentMethodId, paymentIntentClientSecret, connectedAccountId)
        }

        private fun handleStripeCall(activity: MainActivity, methodCall: MethodCall, result: MethodChannel.Result) {
            // Dispatchers.Main queues the body rather than running it inline, so
            // setMethodCallHandler returns at once and the reply is sent later from the coroutine.
            // Every branch runs on the UI thread, where the activity and Stripe calls are made.
            GlobalScope.launch(Dispatchers.Main) {
                when (methodCall.method) {
                    "@method/init_payment_config" -> {
                        // The key is required. If Dart omits it, !! throws a NullPointerException
                        // inside the coroutine.
                        var stripePKey : String = methodCall.argument("stripePKey")!!

                        // Stores the publishable key globally. confirmPaymentWithStripe reads it
                        // back through PaymentConfiguration.getInstance, so this call has to come
                        // before any confirmation.
                        PaymentConfiguration.init(activity.context, stripePKey)

                        result.success("initialized_stripe_sdk_payment_config")
                    }

                    "@method/open_add_payment_method" -> {
                        // Answered from onResume once the add-payment screen has closed
                        activity.setAddPaymentCompleteHandler {
                          result.success(key)
                          key = null
                        }
                        // The secret is optional here. A missing argument puts null into the extra
                        // rather than throwing.
                        val setupIntentSecret =  methodCall.argument("secret") as String?
                        val intent = Intent(activity.getContext(), DrewActivity::class.java)

                        val bundle = Bundle()
                        // The value is passed under the extra key "setupIntentSecret", and
                        // renaming that key changes what the launched screen receives.
                        bundle.putString("setupIntentSecret", setupIntentSecret)
                        intent.putExtras(bundle)

                        // startActivity returns immediately, leaving the Dart future open. Nothing
                        // else in this branch answers it.
                        activity.startActivity(intent)
                    }

                    "@method/stripe_sdk_confirm_payment_intent" -> {
                        // Answered from onActivityResult once the Stripe SDK returns
                        activity.setConfirmPaymentCompleteHandler {
                            // Replies with this fixed string whatever resultCode or data
                            // onActivityResult received, so Dart learns only that the flow came
                            // back.
                            result.success("Payment Confirmed By Stripe SDK")
                        }

                        // All three arguments are nullable casts that the !! below turns into
                        // required values. A missing one throws before Stripe is contacted.
                        val connectedAccountId =  methodCall.argument("connected_account_id") as String?
                        val paymentIntentClientSecret =  methodCall.argument("payment_intent_client_secret") as String?
                        val paymentMethodId =  methodCall.argument("payment_method_id") as String?

                        confirmPaymentIntent(activity, paymentMethodId!!, paymentIntentClientSecret!!, connectedAccountId!!)
                    }
                }
            }
        }

        /**
         * Builds a new Stripe client on every confirmation instead of keeping one, using the
         * publishable key stored by the init branch.
         */
        private fun confirmPaymentWithStripe(
            activity: MainActivity,
            paymentMethodId: String,
            paymentIntentClientSecret: String,
            connectedAccountId: String
        ) {
            // The third constructor argument is the Stripe account id, so the confirmation is made
            // for the connected account passed in from Dart.
            val stripe = Stripe(
                activity.applicationContext,
                PaymentConfiguration.getInstance(activity.applicationContext).publishableKey, connectedAccountId
            )
            // Pairs an already created payment method with the payment intent identified by its
            // client secret.
            val params = ConfirmPaymentIntentParams.createWithPaymentMethodId(
                paymentMethodId, paymentIntentClientSecret
            )
            // Stripe starts its confirmation screen from this activity, which is why the activity
            // itself is passed in and not only its context.
            stripe.confirmPayment(activity, params)
        }

        // Each lock device stays null until its matching "...Init" call; calls before that answer null.
        private fun handleBluetoothCall(
            tongyongLockDevice : Ref.ObjectRef<TongyongLockDevice?>,
            sobeleLockDevice : Ref.ObjectRef<SobeleLockDevice?>,
            lianluLockDevice : Ref.ObjectRef<LianluLockDevice?>,
            omni3gLockDevice : Ref.ObjectRef<Omni3gLockDevice?>,
            methodCall: MethodCall,
            result: MethodChannel.Result
        ) {
            // Uses the same main-dispatcher queuing as handleStripeCall, so every device call
            // below also runs on the UI thread.
            GlobalScope.launch(Dispatchers.Main) {
                when (methodCall.method) {
                    "tongyongInit" -> {
                        // The reply goes out before the device is built. The assignment below
                        // still completes in this same coroutine, so a call that Dart sends after
                        // receiving true finds the new device. A repeated Init replaces the
                        // earlier device with a fresh instance.
                        result.success(true)
                        tongyongLockDevice.element = TongyongLockDevice()
                    }
                    "tongyongCheckStatus" -> {
                        val tongyongLockDeviceUnwrapped = tongyongLockDevice.element
                        if (tongyongLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            // The whole argument must be the MAC address as a bare String. A map
                            // or a null argument fails the cast and throws.
                            val macAddress = methodCall.arguments as String
                            result.success(tongyongLockDeviceUnwrapped.checkStatus(macAddress))
                        }
                    }
                    "tongyongIsLocked" -> {
                        val tongyongLockDeviceUnwrapped = tongyongLockDevice.element
                        if (tongyongLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            val macAddress = methodCall.arguments as String
                            result.success(tongyongLockDeviceUnwrapped.isLocked(macAddress))
                        }
                    }
                    "tongyongConnect" -> {
                        val tongyongLockDeviceUnwrapped = tongyongLockDevice.element
                        if (tongyongLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            val macAddress = methodCall.arguments as String
                            result.success(tongyongLockDeviceUnwrapped.connect(macAddress))
                        }
                    }
                    "tongyongDisconnect" -> {
                        val tongyongLockDeviceUnwrapped = tongyongLockDevice.element
                        if (tongyongLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            // Disconnect takes no argument, so the call's arguments are ignored
                            // here.
                            result.success(tongyongLockDeviceUnwrapped.disconnect())
                        }
                    }
                    "tongyongUnlock" -> {
                        val tongyongLockDeviceUnwrapped = tongyongLockDevice.element
                        if (tongyongLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            val macAddress = methodCall.arguments as String
                            result.success(tongyongLockDeviceUnwrapped.unlock(macAddress))
                        }
                    }
                    "sobeleInit" -> {
                        // Follows the same order as tongyongInit: it replies first, then a fresh
                        // SobeleLockDevice replaces any earlier one.
                        result.success(true)
                        sobeleLockDevice.element = SobeleLockDevice()
                    }
                    "sobeleCheckStatus" -> {
                        val sobeleLockDeviceUnwrapped = sobeleLockDevice.element
                        if (sobeleLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            val macAddress = methodCall.arguments as String
                            result.success(sobeleLockDeviceUnwrapped.checkStatus(macAddress))
                        }
                    }
                    "sobeleSearch" -> {
                        val sobeleLockDeviceUnwrapped = sobeleLockDevice.element
                        if (sobeleLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            val macAddress = methodCall.arguments as String
                            // search exists only on the Sobele device among the four types handled
                            // here. Like the other calls, it takes the MAC string.
                            result.success(sobeleLockDeviceUnwrapped.search(macAddress))
                        }
                    }
                    "sobeleIsLocked" -> {
                        val sobeleLockDeviceUnwrapped = sobeleLockDevice.element
                        if (sobeleLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            val macAddress = methodCall.arguments as String
                            result.success(sobeleLockDeviceUnwrapped.isLocked(macAddress))
                        }
                    }
                    "sobeleConnect" -> {
                        val sobeleLockDeviceUnwrapped = sobeleLockDevice.element
                        if (sobeleLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            val macAddress = methodCall.arguments as String
                            result.success(sobeleLockDeviceUnwrapped.connect(macAddress))
                        }
                    }
                    "sobeleDisconnect" -> {
                        val sobeleLockDeviceUnwrapped = sobeleLockDevice.element
                        if (sobeleLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            result.success(sobeleLockDeviceUnwrapped.disconnect())
                        }
                    }
                    "sobeleUnlock" -> {
                        val sobeleLockDeviceUnwrapped = sobeleLockDevice.element
                        if (sobeleLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            val macAddress = methodCall.arguments as String
                            result.success(sobeleLockDeviceUnwrapped.unlock(macAddress))
                        }
                    }
                    "lianluInit" -> {
                        result.success(true)
                        // Follows the same reply-then-assign order as the other Init branches.
                        lianluLockDevice.element = LianluLockDevice()
                    }
                    "lianluCheckStatus" -> {
                        val lianluLockDeviceUnwrapped = lianluLockDevice.element
                        if (lianluLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            val macAddress = methodCall.arguments as String
                            result.success(lianluLockDeviceUnwrapped.checkStatus(macAddress))
                        }
                    }
                    "lianluIsLocked" -> {
                        val lianluLockDeviceUnwrapped = lianluLockDevice.element
                        if (lianluLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            val macAddress = methodCall.arguments as String
                            result.success(lianluLockDeviceUnwrapped.isLocked(macAddress))
                        }
                    }
                    "lianluConnect" -> {
                        val lianluLockDeviceUnwrapped = lianluLockDevice.element
                        if (lianluLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            val macAddress = methodCall.arguments as String
                            result.success(lianluLockDeviceUnwrapped.connect(macAddress))
                        }
                    }
                    "lianluDisconnect" -> {
                        val lianluLockDeviceUnwrapped = lianluLockDevice.element
                        if (lianluLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            result.success(lianluLockDeviceUnwrapped.disconnect())
                        }
                    }
                    "lianluUnlock" -> {
                        val lianluLockDeviceUnwrapped = lianluLockDevice.element
                        if (lianluLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            val macAddress = methodCall.arguments as String
                            result.success(lianluLockDeviceUnwrapped.unlock(macAddress))
                        }
                    }
                    "omni3gInit" -> {
                        // Omni3g differs from the other three types: checkStatus, isLocked and
                        // unlock take no argument, and only connect takes the MAC address.
                        result.success(true)
                        omni3gLockDevice.element = Omni3gLockDevice()
                    }
                    "omni3gCheckStatus" -> {
                        val omni3gLockDeviceUnwrapped = omni3gLockDevice.element
                        if (omni3gLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            result.success(omni3gLockDeviceUnwrapped.checkStatus())
                        }
                    }
                    "omni3gIsLocked" -> {
                        val omni3gLockDeviceUnwrapped = omni3gLockDevice.element
                        if (omni3gLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            result.success(omni3gLockDeviceUnwrapped.isLocked())
                        }
                    }
                    "omni3gConnect" -> {
                        val omni3gLockDeviceUnwrapped = omni3gLockDevice.element
                        if (omni3gLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            // This is the only Omni3g branch that reads the call's arguments,
                            // which it casts to a String MAC address.
                            val macAddress = methodCall.arguments as String
                            result.success(omni3gLockDeviceUnwrapped.connect(macAddress))
                        }
                    }
                    "omni3gDisconnect" -> {
                        val omni3gLockDeviceUnwrapped = omni3gLockDevice.element
                        if (omni3gLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            result.success(omni3gLockDeviceUnwrapped.disconnect())
                        }
                    }
                    "omni3gUnlock" -> {
                        val omni3gLockDeviceUnwrapped = omni3gLockDevice.element
                        if (omni3gLockDeviceUnwrapped == null) {
                            result.success(null)
                        } else {
                            result.success(omni3gLockDeviceUnwrapped.unlock())
                        }
                    }
                }
            }
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Registers the generated plugins before the custom view factory and channels are added.
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // Dart embeds this native view by the view type string, so the string must match the name
        // used on the Flutter side.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "EndTripNativeCameraAndroid",
            CameraViewFactory(flutterEngine)
        )

        // Channel names must equal those used by the Dart MethodChannel, or calls never reach
        // these handlers.
        val bluetoothChannel = "com.dropmobility/bluetooth_method_channel"
        // These boxes are created once per configureFlutterEngine call and captured by the handler
        // lambda. A device set by one call is therefore seen by every later call on the same
        // channel.
        val tongyongLockDevice : Ref.ObjectRef<TongyongLockDevice?> = Ref.ObjectRef()
        val sobeleLockDevice : Ref.ObjectRef<SobeleLockDevice?> = Ref.ObjectRef()
        val lianluLockDevice : Ref.ObjectRef<LianluLockDevice?> = Ref.ObjectRef()
        val omni3gLockDevice : Ref.ObjectRef<Omni3gLockDevice?> = Ref.ObjectRef()
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, bluetoothChannel).setMethodCallHandler {
                methodCall, result ->
            handleBluetoothCall(tongyongLockDevice, sobeleLockDevice, lianluLockDevice, omni3gLockDevice, methodCall, result)
        }

        val stripeChannel = "com.dropmobility/stripe_native"
        // Passes this activity so the Stripe branches can set its handlers and launch screens from
        // it.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, stripeChannel).setMethodCallHandler {
            methodCall, result ->
            handleStripeCall(this, methodCall, result)
        }
    }

    override fun onResume() {
        super.onResume()

        Log.d("main_on_resume", "Main Activity Resumed")

        // onResume also runs on ordinary resumes. The handler is non-null only after an
        // add-payment request, so other resumes skip this block.
        if (addPaymentCompleteHandler != null) {
            Log.d("invoking_handler", "invoking add payment complete handler")
            addPaymentCompleteHandler?.invoke()
            // Clearing the handler keeps the reply single. A Flutter Result answered twice throws,
            // and a later resume would otherwise reuse the stale handler.
            addPaymentCompleteHandler = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d("main_activity_on_result", "Main Activity On Result")

        // Fires for any returning activity result, whatever its requestCode, as long as a confirm
        // handler is pending.
        if( confirmPaymentCompleteHandler != null) {
            Log.d("invoking_sdk_confirm_handler", "invoking confirm payment complete handler")
            confirmPaymentCompleteHandler?.invoke()
            // Reset so the single reply is not sent again on a later result.
            confirmPaymentCompleteHandler = null
        }
    }
}

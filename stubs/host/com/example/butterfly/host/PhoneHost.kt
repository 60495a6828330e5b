// Stand-in for the phone and for the app's Dart side, under Robolectric: it launches MainActivity
// from its launcher intent as Android does, sends Dart's method calls and takes their replies,
// creates registered views, and starts the screen that a call started, returning to MainActivity
// with its result once it finishes.
package com.example.butterfly.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.example.butterfly.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.platform.PlatformView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class PhoneHost {
    private val main: ActivityController<out Activity>
    val activity: MainActivity get() = main.get() as MainActivity
    var lastViewId = -1
        private set

    init {
        val context = RuntimeEnvironment.getApplication()
        main = launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    fun send(channel: String, method: String, arguments: Any? = null): DartExecutor.Reply {
        val reply = activity.flutterEngine.dartExecutor.invokeMethod(channel, method, arguments)
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    fun createView(viewType: String, creationParams: Any? = null): PlatformView =
        activity.flutterEngine.platformViewsController.registry.createView(activity, viewType, ++lastViewId, creationParams)

    /** The intent of the screen that MainActivity started, after that screen ran and finished; else null. */
    fun returnFromStartedActivity(): Intent? {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return null
        main.pause()
        val screen = launch(started.intent)
        shadowOf(Looper.getMainLooper()).idle()
        check(screen.get().isFinishing) { "${started.intent.component} did not finish" }
        if (started.requestCode >= 0) {
            shadowOf(activity).receiveResult(started.intent, shadowOf(screen.get()).resultCode, shadowOf(screen.get()).resultIntent)
        }
        main.resume()
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        return started.intent
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): ActivityController<out Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
}

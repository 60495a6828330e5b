/*
 * Shows the back camera's live preview in a SurfaceView that Flutter embeds, and answers
 * "takePicture" on the view's method channel with the path of a JPEG written to the app's cache
 * directory. The surface callbacks start and stop the preview, and the picture callback starts it
 * again. dispose removes the channel handler and the surface callback before it stops and releases
 * the camera, so no later call or surface event reaches the released camera.
 */
package com.example.butterfly

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File

/** The end-of-trip camera: a live preview of the back camera, whose channel takes the photo. */
@Suppress("DEPRECATION")
class CameraPlatformView(
    context: Context,
    viewId: Int,
    args: Map<String, Any>?,
    private val channel: MethodChannel
) : PlatformView, SurfaceHolder.Callback {
    /**
     * Camera.open() with no id opens the first back-facing camera as soon as the view is made, and
     * the view holds it until dispose.
     */
    internal val camera: Camera = Camera.open()
    private val surfaceView = SurfaceView(context)
    private val cacheDir = context.cacheDir

    init {
        surfaceView.holder.addCallback(this)
        channel.setMethodCallHandler { call, result ->
            if (call.method != "takePicture") {
                result.notImplemented()
            } else {
                // The result is answered only from inside the JPEG callback, so the Dart call
                // waits until the picture has been taken and saved.
                camera.takePicture(null, null) { jpeg, _ ->
                    val file = File(cacheDir, "end_trip_${System.currentTimeMillis()}.jpg")
                    file.writeBytes(jpeg)
                    // Taking a picture stops the preview.
                    camera.startPreview()
                    result.success(file.absolutePath)
                }
            }
        }
    }

    override fun getView(): View = surfaceView

    override fun dispose() {
        channel.setMethodCallHandler(null)
        surfaceView.holder.removeCallback(this)
        camera.stopPreview()
        camera.release()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera.setPreviewDisplay(holder)
        camera.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera.stopPreview()
    }
}

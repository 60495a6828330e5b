/*
 * Takes the end-trip camera view through its whole life. The shadow SurfaceView's fake holder
 * fires surfaceCreated to start the preview. A takePicture call on the view's channel must then
 * give an existing file. After dispose, the camera must be released and the channel must answer
 * notImplemented.
 */
package com.example.butterfly

import android.view.SurfaceView
import com.example.butterfly.host.PhoneHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    @Test
    fun endTripViewPreviewsAndTakesAPicture() {
        val host = PhoneHost()
        val view = host.createView("EndTripNativeCameraAndroid") as CameraPlatformView
        val holder = shadowOf(view.view as SurfaceView).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        assertTrue(shadowOf(view.camera).isPreviewing)

        val channel = "com.dropmobility.development/EndTripNativeCameraAndroid/0"
        val path = host.send(channel, "takePicture").value as String
        assertTrue(File(path).isFile)

        view.dispose()
        assertTrue(shadowOf(view.camera).isReleased)
        assertEquals("notImplemented", host.send(channel, "takePicture").errorCode)
    }
}

/*
 * Checks under Robolectric that PhoneHost's launch registers two things: the Bluetooth channel,
 * where lianluConnect gets a null answer without error even before lianluInit, and the
 * EndTripNativeCameraAndroid view factory, which must make a CameraPlatformView.
 */
package com.example.butterfly

import com.example.butterfly.host.PhoneHost
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartupTest {
    @Test
    fun launcherStartsMainActivityWithItsChannelsAndCameraView() {
        val host = PhoneHost()
        val beforeInit = host.send("com.dropmobility/bluetooth_method_channel", "lianluConnect", "AA:BB:CC:DD:EE:01")
        assertTrue(beforeInit.answered)
        assertNull(beforeInit.errorCode)
        assertNull(beforeInit.value)
        assertTrue(host.createView("EndTripNativeCameraAndroid") is CameraPlatformView)
    }
}

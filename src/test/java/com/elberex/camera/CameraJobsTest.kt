package com.elberex.camera

import android.Manifest
import com.elberex.phone.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    @Test
    fun startAndStopTheCamera() {
        writeConfig(18081, ""","width":40,"height":30""")
        useFrames(picture(), picture(paint = { drawColor(android.graphics.Color.BLUE) }))
        val phone = Phone().launch()
        phone.tap("btnStart")
        assertEquals(string(R.string.status_camera_permission), phone.text("tvStatus"))
        phone.answerPermission(grant = true)
        phone.waitUntil { phone.text("tvStatus") == string(R.string.status_connected) && phone.text("tvFps") != string(R.string.fps_value, 0) }
        val frame = fetchFrame(18081)
        assertEquals(40 to 30, frame.width to frame.height)
        phone.tap("btnStop").waitUntil { phone.text("tvStatus") == string(R.string.status_disconnected) }
        assertEquals("", NativeCvn.cameraIp())
    }
}

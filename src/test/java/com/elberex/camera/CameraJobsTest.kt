/*
 * Robolectric tests that run MainActivity through the Phone helper, which taps buttons, answers
 * the permission prompt and waits on the app's state. Each test first sets up a configuration or a
 * saved pairing and a frame source. It then checks the texts shown and the JPEGs fetched back from
 * the camera's TCP port. Tests that write a config each use their own port, from 18080 to 18084,
 * and every test that starts the camera ends with it stopped or failed.
 */
package com.elberex.camera

import android.Manifest
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import com.elberex.phone.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    /**
     * Granted before each test; a test that needs the prompt denies it again.
     */
    @Before
    fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    /**
     * Fetch errors are swallowed while the camera is not serving yet. The wait ends on the first
     * fetch that returns bytes, which jpeg keeps.
     */
    private fun Phone.awaitJpeg(port: Int): ByteArray {
        var jpeg: ByteArray? = null
        waitUntil { runCatching { fetchJpeg(port) }.getOrNull().also { jpeg = it } != null }
        return jpeg!!
    }

    private fun Phone.awaitFrame(port: Int): Bitmap = awaitJpeg(port).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /**
     * Waits for cameraIdle so the capture service is down before the test ends.
     */
    private fun Phone.stop() = tap("btnStop").waitUntil { app.cameraIdle }

    @Test
    fun configAtStartAndOnResume() {
        val phone = Phone().launch()
        assertEquals(string(R.string.config_missing_hint), phone.text("tvConfig"))
        phone.tap("btnStart")
        assertEquals(string(R.string.config_missing_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(string(R.string.status_config_missing), phone.text("tvStatus"))

        // The fragment starts with a comma, so it extends the written object. After resume, the
        // summary expects camera-local, the activation server, 1280 x 720, fps 2 and port 18080.
        writeConfig(18080, ""","fps":2""")
        phone.resume()
        assertEquals(string(R.string.config_summary, "camera-local", "https://activation.example", 1280, 720, 2, 18080), phone.text("tvConfig"))
        assertNotEquals(string(R.string.status_config_missing), phone.text("tvStatus"))
        // A saved manual pairing comes before config.json.
        PairingStore(app.filesDir).save(CameraPairing("camera-paired", "https://activation.example", "key"))
        phone.resume()
        assertTrue(app.config.paired && app.config.hostname == "camera-paired" && app.config.authkey == "key")
    }

    @Test
    fun startAndStopTheCamera() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        writeConfig(18081, ""","width":40,"height":30""")
        useFrames(picture(), picture { drawColor(Color.BLUE) })
        val phone = Phone().launch().tap("btnStart")
        assertEquals(string(R.string.status_camera_permission), phone.text("tvStatus"))
        // The grant answers the manual request, which starts the camera at once and shows
        // connecting.
        phone.answerPermission(grant = true)
        assertEquals(string(R.string.status_connecting), phone.text("tvStatus"))
        val frame = phone.awaitFrame(18081)
        assertEquals(40 to 30, frame.width to frame.height)
        // tvFps leaves 0 only after preview frames have reached the screen.
        phone.waitUntil { phone.text("tvFps") != string(R.string.fps_value, 0) }
        assertEquals(string(R.string.status_connected), phone.text("tvStatus"))
        assertTrue(phone.front.findViewById<android.widget.ImageView>(R.id.ivPreview).drawable != null)

        phone.tap("btnStop")
        assertEquals(string(R.string.status_camera_stopping), phone.text("tvStatus"))
        phone.waitUntil { phone.text("tvStatus") == string(R.string.status_disconnected) }
        // cameraIp is empty again once the camera has stopped.
        assertEquals("", NativeCvn.cameraIp())
    }

    @Test
    fun framesAreRotatedAndKeepTheirOwnSizeWhenNoneIsSet() {
        writeConfig(18082, ""","width":0,"height":0,"quality":100""")
        val blue = Paint().apply { color = Color.BLUE }
        // Width and height of 0 keep the frame's own size. The 90 degree rotation turns the 60 x
        // 20 picture into 20 x 60, with the red left half on top and the blue right half below, as
        // the two pixel checks read.
        useFrames(picture(60, 20) { drawColor(Color.RED); drawRect(30f, 0f, 60f, 20f, blue) }, rotation = 90)
        val phone = Phone().launch().tap("btnStart")
        val jpeg = phone.awaitJpeg(18082)
        val frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(20 to 60, frame.width to frame.height)
        assertTrue(Color.red(frame.getPixel(10, 10)) > 200 && Color.blue(frame.getPixel(10, 50)) > 200)
        // Quality 100 makes every step of the first quantization table (after the DQT marker) 1.
        val table = (0 until jpeg.size - 1).first { jpeg[it] == 0xFF.toByte() && jpeg[it + 1] == 0xDB.toByte() } + 5
        assertTrue((table until table + 64).all { jpeg[it] == 1.toByte() })
        phone.stop()
    }

    @Test
    fun cameraThatCannotOpenFails() {
        writeConfig(18083)
        // No frames are supplied and the test expects the camera to fail. The enabled btnStart
        // shows that FAILED counts as idle.
        useFrames()
        val phone = Phone().launch().tap("btnStart")
        phone.waitUntil { phone.text("tvStatus") == string(R.string.status_camera_failed) }
        assertEquals("", NativeCvn.cameraIp())
        assertTrue(phone.front.findViewById<android.view.View>(R.id.btnStart).isEnabled)
    }

    @Test
    fun oneTimeKeyIsForgottenOnceTheNodeIsListed() {
        PairingStore(app.filesDir).save(CameraPairing("camera-once", "https://activation.example", "one-time-key"))
        useFrames(picture())
        val phone = Phone().launch().tap("btnStart")
        // With no config.json, the saved pairing drives the camera. Its key is cleared both in the
        // live config and in the store.
        phone.waitUntil { app.config.authkey.isEmpty() }
        assertEquals(CameraPairing("camera-once", "https://activation.example", ""), PairingStore(app.filesDir).load())
        phone.stop()
    }

    @Test
    fun localeChangeRelabelsTheNotification() {
        writeConfig(18084)
        useFrames(picture())
        val phone = Phone().launch().tap("btnStart")
        phone.waitUntil { app.cameraState == CameraServiceState.RUNNING }
        phone.locale("de")
        val manager = app.getSystemService(NotificationManager::class.java)
        // Notification 1 and the capture channel are relabeled after the locale change while the
        // camera keeps running.
        assertEquals("Kamera läuft", shadowOf(shadowOf(manager).getNotification(1)).contentTitle)
        assertEquals("Kameraaufnahme", manager.getNotificationChannel("camera_capture_channel").name)
        phone.stop()
    }
}

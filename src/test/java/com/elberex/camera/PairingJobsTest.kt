package com.elberex.camera

import android.graphics.Bitmap
import android.graphics.Color
import com.elberex.phone.Phone
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PairingJobsTest {
    private fun cameraLink() = app.hostedApi!!.createInvitation(newAccount(), "camera").link

    /**
     * The caller still has to press pair_device on the confirmation dialog that follows.
     */
    private fun Phone.pair(link: String) = tapEnabled("btnPair").type(link).press(string(R.string.pair_continue))

    @Test
    fun pairByLinkOnce() {
        val link = cameraLink()
        // The token in this link has the wrong length, so it is turned down locally with the
        // pairing_invalid toast.
        val phone = Phone().launch().pair("https://activation.example/#pair=short")
        assertEquals(string(R.string.pairing_invalid), ShadowToast.getTextOfLatestToast())
        phone.pair(link).press(string(R.string.pair_device))
        // Saving finishes off the main thread, so the test lets the looper run until tvPairing
        // reports it.
        phone.waitUntil { phone.text("tvPairing") == string(R.string.pairing_saved) }
        assertTrue(app.config.paired && app.config.isValid())
        assertEquals(app.config.hostname, PairingStore(app.filesDir).load()!!.hostname)
        phone.pair(link).press(string(R.string.pair_device))
        phone.waitUntil { phone.text("tvPairing") == string(R.string.pairing_link_unavailable) }
    }

    @Test
    fun pairByScanningAQrCode() {
        val link = cameraLink()
        val code = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 240, 240)
        useFrames(Bitmap.createBitmap(IntArray(240 * 240) { if (code[it % 240, it / 240]) Color.BLACK else Color.WHITE }, 240, 240, Bitmap.Config.ARGB_8888))
        val phone = Phone().launch().tapEnabled("btnPair").press(string(R.string.pair_scan))
        // The scan screen has finished and handed its result back once MainActivity is in front
        // again with the confirmation dialog.
        phone.waitUntil { phone.front is MainActivity && phone.dialog != null }.press(string(R.string.pair_device))
        phone.waitUntil { phone.text("tvPairing") == string(R.string.pairing_saved) }
        assertEquals(app.config.hostname, PairingStore(app.filesDir).load()!!.hostname)
    }

    @Test
    fun manualPairingAndHostedActionsExcludeEachOther() {
        val link = PairingLink.parse(cameraLink())
        val phone = Phone().launch()
        app.pair(link) {}
        app.authenticateHosted("a@example.com", "password1", false, "") {}
        // Sign-in was asked for while pairing ran, so it must not have started.
        assertTrue(app.pairingInProgress && !app.hostedBusy)
        phone.waitUntil { !app.pairingInProgress }

        val other = PairingLink.parse(cameraLink())
        // With the capture service marked as running, pair must not start.
        app.cameraState = CameraServiceState.RUNNING
        app.pair(other) {}
        assertFalse(app.pairingInProgress)
        app.cameraState = CameraServiceState.STOPPED

        val account = newAccount()
        app.authenticateHosted(account.account.email, "password1", false, "") {}
        phone.waitUntil { app.hostedAccount != null }
        // Once a hosted account is signed in, pair must not start.
        app.pair(other) {}
        assertFalse(app.pairingInProgress)
    }
}

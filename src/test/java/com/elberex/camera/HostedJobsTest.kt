/*
 * Robolectric tests of the hosted account flows on MainActivity. They cover signing up and in,
 * restoring and expiring a saved session, enrolling, naming and inviting an agent for the hosted
 * camera, and falling back to the manual config on sign-out. They fill in the dialogs through the
 * Phone helper and check tvHosted, toasts, the saved session and the saved pairing.
 */
package com.elberex.camera

import android.Manifest
import android.content.ClipboardManager
import android.graphics.BitmapFactory
import android.os.Looper
import com.elberex.phone.Phone
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HostedJobsTest {
    /**
     * A fresh address per test instance, so the first signup never meets an account left by
     * another test.
     */
    private val email = "h${System.nanoTime()}@example.com"
    /**
     * Built with the same origin as app.hostedApi, so load checks sessions against the server the
     * app uses.
     */
    private val sessions get() = HostedSessionStore(app.filesDir, app.hostedApi!!.origin)

    /**
     * Opens the hosted dialog, types the email, password and invite code in the form's order, then
     * presses signup or login.
     */
    private fun Phone.signIn(signup: Boolean = false, address: String = email, password: String = "password1", invite: String = INVITE) =
        tapEnabled("btnHosted").type(address).type(password).type(invite)
            .press(string(if (signup) R.string.hosted_signup else R.string.hosted_login))

    /**
     * Uses contains because tvHosted joins several lines.
     */
    private fun Phone.shows(id: Int, vararg args: Any) = waitUntil { text("tvHosted").contains(string(id, *args)) }

    /**
     * Grants the permission before signing up, so the hosted camera enrolls and starts without a
     * prompt. It then waits for RUNNING and for agent invitations to become possible.
     */
    private fun hostedCameraRunning(): Phone {
        activation
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        useFrames(picture())
        return Phone().launch().signIn(signup = true).waitUntil { app.cameraState == CameraServiceState.RUNNING && app.canInviteAgent }
    }

    private fun Phone.stop() = tap("btnStop").waitUntil { app.cameraIdle }

    @Test
    fun signUpAndSignIn() {
        activation
        // The first two attempts fail the local checks, so authenticateHosted is never called for
        // them.
        val phone = Phone().launch().signIn(signup = true, address = "not-an-email")
        assertEquals(string(R.string.hosted_email_invalid), ShadowToast.getTextOfLatestToast())
        phone.signIn(signup = true, password = "short")
        assertEquals(string(R.string.hosted_password_invalid), ShadowToast.getTextOfLatestToast())
        // A wrong invite code is rejected and reported in tvHosted.
        phone.signIn(signup = true, invite = "wrong").shows(R.string.hosted_invite_invalid)
        phone.signIn(signup = true).waitUntil { app.hostedAccount?.email == email }
        phone.shows(R.string.hosted_account, email)
        phone.tap("btnHosted").waitUntil { app.hostedAccount == null && !app.hostedBusy }
        // After sign-out the same address cannot sign up again, and a wrong password is refused
        // before the right one succeeds.
        phone.signIn(signup = true).shows(R.string.hosted_email_registered)
        phone.signIn(password = "password2").shows(R.string.hosted_bad_credentials)
        phone.signIn().waitUntil { app.hostedAccount?.email == email }
    }

    @Test
    fun savedSessionIsRestoredUntilItExpires() {
        val session = newAccount()
        sessions.save(session)
        val phone = Phone().launch().waitUntil { app.hostedAccount == session.account }
        // Ends the session from outside the app, so only a later refresh can notice it.
        app.hostedApi!!.signOut(session)
        // Moves the main looper's clock on 61 seconds, running the render ticks due in that span.
        // Afterwards the expiry message shows and both the account and the saved session are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        phone.shows(R.string.hosted_session_expired)
        assertNull(app.hostedAccount)
        assertNull(sessions.load())
    }

    @Test
    fun enrollTheHostedCameraOncePermitted() {
        activation
        useFrames(picture())
        // This class grants no camera permission by default, so signup stops at the permission
        // notice.
        val phone = Phone().launch().signIn(signup = true).shows(R.string.hosted_permission_needed)
        // A refused request must not keep the next one from reaching the user.
        phone.answerPermission(grant = false).tap("btnStart").answerPermission(grant = true).waitUntil { app.cameraState == CameraServiceState.RUNNING }
        // The hosted pairing becomes the active config and is saved in the account's own profile
        // directory.
        assertTrue(app.usingHostedCamera && app.config.paired && app.config.isValid())
        val saved = PairingStore(HostedOnboarding.profileDirectory(app.filesDir, app.hostedAccount!!)).load()
        assertEquals(app.config.hostname, saved!!.hostname)
        phone.stop()
    }

    @Test
    fun nameTheHostedCamera() {
        // The first name shown is Camera 1. An empty entry is refused locally, and then Porch is
        // saved and shown.
        val phone = hostedCameraRunning().shows(R.string.camera_name_value, "Camera 1")
        phone.tap("btnCameraName").press(string(R.string.save_camera_name))
        assertEquals(string(R.string.camera_name_required), ShadowToast.getTextOfLatestToast())
        phone.tap("btnCameraName").type("Porch").press(string(R.string.save_camera_name)).shows(R.string.camera_name_value, "Porch")
        phone.stop()
    }

    @Test
    fun inviteAnAgent() {
        val phone = hostedCameraRunning().tapEnabled("btnAgent")
        phone.waitUntil { phone.dialog != null }
        val invitation = app.agentInvitation!!
        val qr = BitmapFactory.decodeByteArray(invitation.qrPng, 0, invitation.qrPng.size)
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // Decoding the PNG with ZXing checks that the QR code holds exactly the invitation link.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        assertEquals(invitation.link, decoded.text)
        phone.press(string(R.string.hosted_copy_message))
        assertEquals(string(R.string.hosted_message_copied), ShadowToast.getTextOfLatestToast())
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(string(R.string.hosted_pairing_message, invitation.link), clip)
        // Copying closes the dialog, and its dismissal clears the invitation.
        assertNull(app.agentInvitation)
        phone.stop()
    }

    @Test
    fun signOutBringsTheManualConfigBack() {
        writeConfig(18090)
        val phone = hostedCameraRunning()
        val hostname = app.config.hostname
        val session = sessions.load()!!
        // Sign-out stops the hosted camera and brings back the camera-local config written at the
        // start.
        phone.tap("btnHosted").waitUntil { app.hostedAccount == null && app.cameraIdle && !app.hostedBusy }
        assertEquals("camera-local", app.config.hostname)
        assertNull(sessions.load())
        // The old cookie is refused with 401, so sign-out also ended the session on the server.
        assertEquals(401, assertThrows(HostedApiError::class.java) { app.hostedApi!!.currentAccount(session) }.status)
        // Signing in again takes up the account's saved camera.
        phone.signIn().waitUntil { app.cameraState == CameraServiceState.RUNNING }
        // The hostname matches the one before sign-out, so the account's saved pairing was reused.
        assertEquals(hostname, app.config.hostname)
        phone.stop()
    }
}

/*
 * The main screen. Its buttons start and stop the camera, pair by link or QR code, sign in to or
 * out of a hosted account, name the hosted camera and invite an agent. ElberexApp has no listeners,
 * so a short render loop, running while the screen is resumed, redraws the texts and buttons from
 * its state and drives the hosted steps: restoring the session, enrolling and starting the hosted
 * camera, and fetching its name.
 */
package com.elberex.camera

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.text.format.DateFormat
import android.util.Patterns
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.elberex.camera.databinding.ActivityMainBinding
import java.util.Date

/**
 * Keeps only what the screen itself needs: notices, the invitation on display and the frame
 * counters. Camera, pairing and hosted state are read from ElberexApp on each render.
 */
class MainActivity : AppCompatActivity() {
    private val app: ElberexApp get() = application as ElberexApp
    private lateinit var binding: ActivityMainBinding
    /**
     * Each tick calls render, which also runs driveHosted, and then reposts itself 250 ms later.
     * onResume posts the first tick and onPause removes the pending one, so only one chain runs
     * while the screen is resumed.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val renderLoop = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, RENDER_INTERVAL_MS)
        }
    }

    /**
     * Set by a tap on btnStart that could not start the camera; shown while the camera is idle and
     * what it reports still holds.
     */
    private var statusNotice: Int? = null
    /**
     * Set when the hosted camera waits for the camera permission. hostedText shows it only when no
     * hosted step is busy and the app has no hostedMessage, and startCamera clears it.
     */
    private var hostedNotice: Int? = null
    /** True when the pending permission request is for the hosted camera rather than btnStart. */
    private var permissionForHosted = false
    /**
     * The invitation whose dialog is open. It is compared by identity, so render opens a dialog
     * only for an invitation object not shown yet.
     */
    private var shownInvitation: HostedInvitation? = null
    /**
     * frames counts the preview frames shown on the UI thread since fpsSince, and render turns
     * them into fps about once a second. fpsSince starts at 0, so the first window spans all of
     * elapsedRealtime and its rate comes out near 0.
     */
    private var frames = 0
    private var fps = 0
    private var fpsSince = 0L

    /**
     * permissionForHosted tells which request this answers. A grant for the hosted camera only
     * asks for that camera again, and the next driveHosted starts or enrolls it. A refusal changes
     * nothing, so the notice set before the request stays on screen.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (permissionForHosted) {
            if (granted) app.requestHostedCamera()
        } else if (granted) {
            startCamera()
        }
        render()
    }
    /**
     * Only a RESULT_OK that carries a LINK extra is used; a cancelled or empty scan is dropped
     * without a message.
     */
    private val scan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val link = result.data?.getStringExtra(PairingScanActivity.LINK)
        if (result.resultCode == RESULT_OK && link != null) confirmPairing(link)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnStart.setOnClickListener { onStartClicked() }
        binding.btnStop.setOnClickListener { stopCamera() }
        binding.btnPair.setOnClickListener { showPairDialog() }
        // One button serves both directions, and render labels it sign out while an account is
        // signed in and login otherwise.
        binding.btnHosted.setOnClickListener { if (app.hostedAccount != null) app.signOutHosted() else showHostedDialog() }
        binding.btnCameraName.setOnClickListener { showCameraNameDialog() }
        binding.btnAgent.setOnClickListener { app.createAgentInvitation() }
    }

    override fun onResume() {
        super.onResume()
        // Rereads the manual configuration each time the screen comes back, so a config.json or
        // saved pairing changed in the meantime shows in the next render.
        app.reloadManualConfig()
        // The JPEG is decoded on the thread that delivers it. Only setting the preview and
        // counting the frame are posted to the UI thread, so frames is touched on one thread. The
        // two size arguments are not used.
        app.onFrameCaptured = { jpeg, _, _ ->
            val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            runOnUiThread {
                binding.ivPreview.setImageBitmap(bitmap)
                frames++
            }
        }
        handler.post(renderLoop)
    }

    override fun onPause() {
        handler.removeCallbacks(renderLoop)
        // Dropping the callback stops decoding for a hidden screen and removes the app's reference
        // to this activity.
        app.onFrameCaptured = null
        super.onPause()
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * The order of checks matters. A signed-in account with no enrolled camera retries enrollment
     * before the manual config is checked, so an invalid config.json cannot block the hosted path.
     * A missing config and then a missing permission each set a notice; otherwise the service
     * starts.
     */
    private fun onStartClicked() {
        statusNotice = null
        when {
            // A signed-in account whose camera is not enrolled yet asks for the hosted camera again.
            app.hostedAccount != null && !app.hostedCameraPrepared -> app.requestHostedCamera()
            !app.config.isValid() -> {
                toast(R.string.config_missing_toast)
                statusNotice = R.string.status_config_missing
            }
            !hasCameraPermission() -> {
                statusNotice = R.string.status_camera_permission
                // Marks the request as the manual one, so a grant starts the camera directly.
                permissionForHosted = false
                cameraPermission.launch(Manifest.permission.CAMERA)
            }
            else -> startCamera()
        }
        render()
    }

    private fun startCamera() {
        statusNotice = null
        hostedNotice = null
        // STARTING is set before the service runs, so the next render already shows connecting and
        // disables btnStart.
        app.cameraState = CameraServiceState.STARTING
        ContextCompat.startForegroundService(this, Intent(this, CameraCaptureService::class.java))
    }

    private fun stopCamera() {
        app.cameraState = CameraServiceState.STOPPING
        // stopService returns false when no service was running. No stop would then be reported,
        // so the state goes straight to STOPPED instead of staying on STOPPING.
        if (!stopService(Intent(this, CameraCaptureService::class.java))) app.cameraState = CameraServiceState.STOPPED
        render()
    }

    /**
     * Called on every render tick. refreshHostedSession and updateCameraName run each time, while
     * the camera steps run only when the app wants the hosted camera and the camera is idle. The
     * two branches that launch something call deferHostedCamera first, and the last branch enrolls
     * a camera that is not yet prepared.
     */
    private fun driveHosted() {
        app.refreshHostedSession()
        if (app.wantsHostedCamera && app.cameraIdle) {
            when {
                !hasCameraPermission() -> {
                    app.deferHostedCamera()
                    hostedNotice = R.string.hosted_permission_needed
                    permissionForHosted = true
                    cameraPermission.launch(Manifest.permission.CAMERA)
                }
                app.hostedCameraPrepared -> {
                    app.deferHostedCamera()
                    startCamera()
                }
                else -> app.enrollHostedCamera()
            }
        }
        app.updateCameraName()
    }

    /**
     * Each call first advances the hosted steps through driveHosted and then redraws every view
     * from the resulting state.
     */
    private fun render() {
        driveHosted()
        val state = app.cameraState
        // A statusNotice wins only while the camera is idle and its cause remains. The config
        // notice holds while the config is invalid, and any other notice holds while the
        // permission is missing. For example, after a refusal the permission notice shows; once
        // the camera is granted and started, it gives way to the state text.
        binding.tvStatus.setText(statusNotice?.takeIf { notice ->
            app.cameraIdle && if (notice == R.string.status_config_missing) !app.config.isValid() else !hasCameraPermission()
        } ?: when (state) {
            CameraServiceState.STOPPED -> R.string.status_disconnected
            CameraServiceState.STARTING -> R.string.status_connecting
            CameraServiceState.RUNNING -> R.string.status_connected
            CameraServiceState.STOPPING -> R.string.status_camera_stopping
            CameraServiceState.FAILED -> R.string.status_camera_failed
        })
        val config = app.config
        binding.tvConfig.text = if (config.isValid()) {
            getString(R.string.config_summary, config.hostname, config.loginServer, config.width, config.height, config.fps, config.tcpPort)
        } else {
            getString(R.string.config_missing_hint)
        }
        val now = SystemClock.elapsedRealtime()
        // fps is recomputed once at least a second has passed. For example, 7 frames over 1,400 ms
        // give 7 * 1000 / 1400 = 5, because the division truncates.
        if (now - fpsSince >= 1_000) {
            fps = (frames * 1_000 / (now - fpsSince)).toInt()
            frames = 0
            fpsSince = now
        }
        binding.tvFps.text = getString(R.string.fps_value, fps)
        // pairingMessage is a string resource id; when there is none, the line is empty.
        binding.tvPairing.text = if (app.pairingInProgress) getString(R.string.pairing_progress) else app.pairingMessage?.let(::getString).orEmpty()
        binding.tvHosted.text = hostedText()
        binding.btnStart.isEnabled = app.cameraIdle
        binding.btnStop.isEnabled = state == CameraServiceState.STARTING || state == CameraServiceState.RUNNING
        // Manual pairing is offered only with the camera idle, no pairing or hosted step in
        // flight, and no hosted account or hosted camera in use, so the two kinds of pairing do
        // not mix.
        binding.btnPair.isEnabled = app.cameraIdle && !app.pairingInProgress && !app.hostedBusy &&
            app.hostedAccount == null && !app.usingHostedCamera
        // Signing in or out needs a configured hostedApi and no hosted or pairing step in flight.
        binding.btnHosted.isEnabled = app.hostedApi != null && !app.hostedBusy && !app.pairingInProgress
        binding.btnHosted.setText(if (app.hostedAccount != null) R.string.hosted_signout else R.string.hosted_login)
        // Naming and inviting are enabled together by canInviteAgent, and both wait while a hosted
        // step is busy.
        binding.btnCameraName.isEnabled = app.canInviteAgent && !app.hostedBusy
        binding.btnAgent.isEnabled = app.canInviteAgent && !app.hostedBusy
        // Runs last, so the dialog for a new invitation opens after the views are up to date.
        showInvitation()
    }

    /**
     * Builds the lines in order: the account or a setup hint, then the camera name when known,
     * then one status line. In that status line, busy progress hides hostedMessage, and
     * hostedMessage hides hostedNotice.
     */
    private fun hostedText(): String {
        if (app.hostedApi == null) return getString(R.string.hosted_not_configured)
        val lines = mutableListOf(app.hostedAccount?.let { getString(R.string.hosted_account, it.email) } ?: getString(R.string.hosted_setup_hint))
        app.hostedCameraName?.let { lines += getString(R.string.camera_name_value, it) }
        (if (app.hostedBusy) R.string.hosted_progress else app.hostedMessage ?: hostedNotice)?.let { lines += getString(it) }
        return lines.joinToString("\n")
    }

    /**
     * Both a pasted link and a scanned one end in confirmPairing.
     */
    private fun showPairDialog() {
        val input = EditText(this).apply {
            setHint(R.string.pair_link_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.pair_camera)
            .setMessage(R.string.pair_paste)
            .setView(input)
            .setPositiveButton(R.string.pair_continue) { _, _ -> confirmPairing(input.text.toString()) }
            .setNeutralButton(R.string.pair_scan) { _, _ -> scan.launch(Intent(this, PairingScanActivity::class.java)) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * An unparsable link ends with a toast. A parsed link goes to app.pair only after the user
     * confirms the host of the link's origin, and render runs again when app.pair calls back.
     */
    private fun confirmPairing(text: String) {
        val link = try {
            PairingLink.parse(text)
        } catch (_: IllegalArgumentException) {
            return toast(R.string.pairing_invalid)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.pair_camera)
            .setMessage(getString(R.string.pair_confirm, link.origin.host))
            .setPositiveButton(R.string.pair_device) { _, _ -> app.pair(link) { render() } }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The form holds the email, the password and an optional invite code. Login and signup share
     * one submit that differs only in the signup flag.
     */
    private fun showHostedDialog() {
        val email = EditText(this).apply {
            setHint(R.string.hosted_email)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val password = EditText(this).apply {
            setHint(R.string.hosted_password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val invite = EditText(this).apply { setHint(R.string.hosted_invite_code) }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(email)
            addView(password)
            addView(invite)
        }
        // Checked locally first: the trimmed email must match Patterns.EMAIL_ADDRESS, and the
        // untrimmed password needs at least 8 characters. Like any AlertDialog button, this one
        // closes the dialog even when a check fails, so the user must reopen it.
        fun submit(signup: Boolean) {
            val address = email.text.toString().trim()
            when {
                !Patterns.EMAIL_ADDRESS.matcher(address).matches() -> toast(R.string.hosted_email_invalid)
                password.text.length < MIN_PASSWORD_LENGTH -> toast(R.string.hosted_password_invalid)
                else -> app.authenticateHosted(address, password.text.toString(), signup, invite.text.toString().trim()) { render() }
            }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.hosted_login)
            .setView(form)
            .setPositiveButton(R.string.hosted_login) { _, _ -> submit(false) }
            .setNeutralButton(R.string.hosted_signup) { _, _ -> submit(true) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * A name that is empty after trimming is refused with a toast; any other name is passed to
     * updateCameraName.
     */
    private fun showCameraNameDialog() {
        val input = EditText(this).apply { setHint(R.string.camera_name_example) }
        AlertDialog.Builder(this)
            .setTitle(R.string.camera_name)
            .setView(input)
            .setPositiveButton(R.string.save_camera_name) { _, _ ->
                val name = input.text.toString().trim()
                if (name.isEmpty()) toast(R.string.camera_name_required) else app.updateCameraName(name)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Identity, not equality, decides whether an invitation is new, so a regenerated invitation
     * opens its own dialog even if its fields match.
     */
    private fun showInvitation() {
        val invitation = app.agentInvitation
        if (invitation == null || invitation === shownInvitation) return
        shownInvitation = invitation
        val qr = ImageView(this).apply {
            setImageBitmap(BitmapFactory.decodeByteArray(invitation.qrPng, 0, invitation.qrPng.size))
            contentDescription = getString(R.string.hosted_agent_qr)
        }
        // The expiry is shown as a time of day in the device's time format.
        val expiry = DateFormat.getTimeFormat(this).format(Date.from(invitation.expiresAt))
        AlertDialog.Builder(this)
            .setTitle(R.string.hosted_agent)
            .setMessage(getString(R.string.hosted_agent_guide) + "\n" + getString(R.string.hosted_agent_expiry, expiry))
            .setView(qr)
            .setPositiveButton(R.string.hosted_copy_message) { _, _ ->
                val message = getString(R.string.hosted_pairing_message, invitation.link)
                // The same text serves as both the clip's label and its content.
                getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(message, message))
                toast(R.string.hosted_message_copied)
            }
            .setNeutralButton(R.string.hosted_regenerate) { _, _ -> app.createAgentInvitation() }
            .setOnDismissListener {
                // When a newer invitation has already replaced shownInvitation, dismissing the old
                // dialog leaves the app's invitation alone. Copying also dismisses the dialog, so
                // the invitation is cleared afterwards.
                if (shownInvitation === invitation) {
                    shownInvitation = null
                    app.dismissAgentInvitation()
                }
            }
            .show()
    }

    private fun toast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private companion object {
        // Gives four render ticks per second.
        const val RENDER_INTERVAL_MS = 250L
        // The shortest password that submit accepts.
        const val MIN_PASSWORD_LENGTH = 8
    }
}

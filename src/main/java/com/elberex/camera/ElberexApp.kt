/*
 * Keeps the app's active camera Config and drives two ways of getting one. The first is a manually
 * redeemed pairing link. The second is a hosted account whose session is restored or signed in,
 * whose camera is then enrolled, named and able to invite an agent. State changes happen on the
 * main dispatcher through scope, while network and file work moves to Dispatchers.IO. The
 * pairingInProgress and hostedBusy flags block each other, so only one pairing or hosted action
 * runs at a time. Hosted calls follow an order: a session comes first, then enrollHostedCamera
 * binds cameraAccount and config, then naming and invitations need the camera running.
 */
package com.elberex.camera

import android.app.Application
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ElberexApp : Application() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate means every
     * launched block mutates the fields below on the main thread, except inside its
     * withContext(IO) parts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val manualPairings by lazy { PairingStore(filesDir) }
    internal var pairingInProgress = false
        private set
    internal var pairingMessage: Int? = null
        private set

    /**
     * hostedApi is null when the origin string is empty. Every hosted entry point returns early in
     * that case, so a non-null session implies a non-null hostedApi.
     */
    internal val hostedApi by lazy {
        BuildConfig.HOSTED_ACTIVATION_ORIGIN.takeIf { it.isNotEmpty() }?.let { HostedApiClient(hostedOrigin(it)) }
    }
    private val sessionStore by lazy { hostedApi?.let { HostedSessionStore(filesDir, it.origin) } }
    /**
     * Each lambda reads or writes pairings in the given account's own profile directory. The
     * invitation lambda uses hostedApi!!, relying on onboarding being reached only with a session.
     */
    private val onboarding by lazy {
        HostedOnboarding(
            { account -> hostedPairings(account).load() },
            { account, pairing -> hostedPairings(account).save(pairing) },
            { session -> hostedApi!!.createInvitation(session, "camera") },
            { link -> PairingClient.redeem(link) },
        )
    }

    internal var hostedBusy = false
        private set
    internal var hostedMessage: Int? = null
        private set
    private var session: HostedSession? = null
    private var cameraAccount: HostedAccount? = null
    internal var agentInvitation: HostedInvitation? = null
        private set
    private var namedCamera: HostedCamera? = null

    /**
     * Records which hostname namedCamera was fetched for, so a name fetched for one camera is not
     * shown once config.hostname changes.
     */
    private var namedHostname: String? = null
    private var savedSession: HostedSession? = null
    /**
     * Set by the first restore attempt or by sign-in. Together with lastSessionCheck, it throttles
     * refreshHostedSession.
     */
    private var restoreAttempted = false
    private var lastSessionCheck = 0L
    internal var wantsHostedCamera = false
        private set

    internal val hostedAccount: HostedAccount? get() = session?.account
    internal var cameraState = CameraServiceState.STOPPED
    internal val cameraIdle: Boolean get() = cameraState == CameraServiceState.STOPPED || cameraState == CameraServiceState.FAILED
    /**
     * False after signing in to a different account until enrollHostedCamera binds the camera to
     * it.
     */
    internal val hostedCameraPrepared: Boolean get() = cameraAccount != null && cameraAccount == hostedAccount
    internal val canInviteAgent: Boolean
        get() = hostedAccount != null && hostedAccount == cameraAccount &&
            cameraState == CameraServiceState.RUNNING && NativeCvn.cameraIp().isNotEmpty()
    internal val hostedCameraName: String?
        get() = namedCamera?.name?.takeIf { canInviteAgent && namedHostname == config.hostname }
    internal val usingHostedCamera: Boolean get() = cameraAccount != null

    @Volatile
    var onFrameCaptured: ((jpeg: ByteArray, width: Int, height: Int) -> Unit)? = null

    lateinit var config: Config
        private set

    override fun onCreate() {
        super.onCreate()
        config = loadManualConfig()
    }

    private fun loadManualConfig(): Config {
        // A pairing file that cannot be read is logged and treated as absent, so the defaults from
        // ConfigLoader are used instead.
        val pairing = runCatching { manualPairings.load() }
            .onFailure { Log.w("ElberexApp", "Saved pairing could not be opened") }
            .getOrNull()
        return pairing?.toConfig() ?: ConfigLoader.loadOrDefault(this)
    }

    internal fun reloadManualConfig() {
        // Reloads only when nothing else owns config: no camera running, no hosted account or
        // session, and no pairing underway.
        if (cameraIdle && !usingHostedCamera && hostedAccount == null && !pairingInProgress) config = loadManualConfig()
    }

    private fun CameraPairing.toConfig() = Config(
        hostname = hostname,
        loginServer = controlUrl,
        authkey = key,
        paired = true,
    )

    private fun hostedPairings(account: HostedAccount) = PairingStore(HostedOnboarding.profileDirectory(filesDir, account))
    internal fun cameraPairings() = cameraAccount?.let(::hostedPairings) ?: manualPairings
    internal fun cameraFiles(): File = cameraAccount?.let { HostedOnboarding.profileDirectory(filesDir, it) } ?: filesDir
    internal fun forgetPairingKey(hostname: String) {
        // Blanks the key only for the active hostname and keeps the rest of the config.
        if (config.paired && config.hostname == hostname) config = config.copy(authkey = "")
    }

    internal fun pair(link: PairingLink, onSaved: () -> Unit) {
        // Manual pairing is refused while any hosted state exists or the camera is busy, so it
        // cannot replace a hosted config.
        if (pairingInProgress || hostedBusy || hostedAccount != null || usingHostedCamera || !cameraIdle) return
        pairingInProgress = true
        pairingMessage = null
        scope.launch {
            val result = runCatching {
                // Redeeming and saving both run on IO. A failure in either makes the result a
                // failure, and nothing is saved.
                withContext(Dispatchers.IO) { manualPairings.save(PairingClient.redeem(link)) }
            }
            pairingInProgress = false
            if (result.isSuccess) {
                config = loadManualConfig()
                pairingMessage = R.string.pairing_saved
                onSaved()
            } else {
                // Only an HTTP 410 gets its own message. Any other error, HTTP or not, maps to the
                // generic failure.
                pairingMessage = when ((result.exceptionOrNull() as? PairingHttpError)?.status) {
                    410 -> R.string.pairing_link_unavailable
                    else -> R.string.pairing_failed
                }
            }
        }
    }

    internal fun refreshHostedSession() {
        val api = hostedApi ?: return
        // Once a restore has found no saved session, refreshing does nothing until
        // authenticateHosted sets one.
        if (restoreAttempted && savedSession == null) return
        // Check the saved session again at most once a minute.
        if (restoreAttempted && SystemClock.elapsedRealtime() - lastSessionCheck < 60_000) return
        hostedAction {
            // Taken before the check below, so only the first successful restore asks for the
            // hosted camera. Later periodic re-checks leave wantsHostedCamera alone.
            val wasRestored = restoreAttempted && session != null
            lastSessionCheck = SystemClock.elapsedRealtime()
            if (!restoreAttempted) {
                restoreAttempted = true
                savedSession = withContext(Dispatchers.IO) {
                    // A saved session that cannot be read is cleared rather than retried.
                    runCatching { sessionStore?.load() }.getOrElse {
                        sessionStore?.clear()
                        null
                    }
                }
            }
            val saved = savedSession ?: return@hostedAction
            val account = withContext(Dispatchers.IO) { api.currentAccount(saved) }
            // If the server reports a different account than the one saved, the session is dropped
            // and the expired message is shown.
            if (account == saved.account) {
                session = saved
                if (!wasRestored && cameraIdle) wantsHostedCamera = true
            } else {
                expireSession()
            }
        }
    }

    internal fun authenticateHosted(
        email: String,
        password: String,
        signup: Boolean,
        inviteCode: String,
        onComplete: (Int?) -> Unit,
    ) {
        val api = hostedApi ?: return
        // onComplete runs after hostedBusy is cleared. It receives null on success, the 401 or 403
        // message, or whatever hostedAction's handler set for rethrown errors, such as 409.
        hostedAction({ onComplete(hostedMessage) }) {
            val authenticated = try {
                withContext(Dispatchers.IO) {
                    if (signup) api.signUp(email, password, inviteCode) else api.signIn(email, password)
                }
            } catch (exception: HostedApiError) {
                hostedMessage = when (exception.status) {
                    401 -> R.string.hosted_bad_credentials
                    403 -> R.string.hosted_invite_invalid
                    else -> throw exception
                }
                return@hostedAction
            }
            // Signing in as a different account stops the running camera and waits before falling
            // back to the manual config.
            if (cameraAccount != authenticated.account) {
                stopCameraAndWait()
                cameraAccount = null
                config = loadManualConfig()
            }
            withContext(Dispatchers.IO) { sessionStore?.save(authenticated) }
            restoreAttempted = true
            lastSessionCheck = SystemClock.elapsedRealtime()
            savedSession = authenticated
            session = authenticated
            wantsHostedCamera = cameraIdle
        }
    }

    internal fun enrollHostedCamera() {
        val current = session ?: return
        if (!wantsHostedCamera || !cameraIdle) return
        hostedAction {
            val pairing = withContext(Dispatchers.IO) { onboarding.ensureCamera(current) }
            // If the user signed out or switched accounts while enrolling, this throws.
            // hostedAction then reports a failed request, and the stale pairing is not applied.
            check(session === current)
            cameraAccount = current.account
            config = pairing.toConfig()
        }
    }

    internal fun requestHostedCamera() {
        wantsHostedCamera = hostedAccount != null
        hostedMessage = null
    }

    internal fun createAgentInvitation() {
        val current = session ?: return
        if (!canInviteAgent) return
        // The hostname is captured before launching, so the invitation is tied to the camera that
        // was running when requested.
        val hostname = config.hostname
        hostedAction {
            agentInvitation = null
            val (camera, invitation) = withContext(Dispatchers.IO) {
                val api = checkNotNull(hostedApi)
                val camera = api.currentCamera(current, hostname)
                camera to api.createInvitation(current, "agent", camera.id)
            }
            check(session === current)
            namedHostname = hostname
            namedCamera = camera
            // The invitation is shown only if inviting is still possible after the network calls
            // and it has not already expired.
            if (canInviteAgent && invitation.expiresAt.isAfter(Instant.now())) agentInvitation = invitation
        }
    }

    internal fun updateCameraName(name: String? = null) {
        val current = session ?: return
        if (!canInviteAgent) return
        val hostname = config.hostname
        // A call without a new name is skipped when a name for this hostname is already known.
        // Passing a name always sends it.
        if (name == null && namedHostname == hostname) return
        hostedAction {
            // The old camera's name is dropped at once, so it is never shown against the new
            // hostname while the fetch runs.
            if (namedHostname != hostname) namedCamera = null
            namedCamera = withContext(Dispatchers.IO) {
                hostedApi!!.currentCamera(current, hostname, name)
            }
            namedHostname = hostname
        }
    }

    internal fun signOutHosted() {
        hostedAction {
            // The session is captured before the fields are cleared, so the server sign-out can
            // still use it. Its failure is ignored because local state is already gone.
            val previous = savedSession
            session = null
            namedHostname = null
            namedCamera = null
            savedSession = null
            wantsHostedCamera = false
            agentInvitation = null
            if (usingHostedCamera) {
                stopCameraAndWait()
                cameraAccount = null
                config = loadManualConfig()
            }
            withContext(Dispatchers.IO) {
                sessionStore?.clear()
                runCatching { previous?.let { hostedApi?.signOut(it) } }
            }
        }
    }

    private suspend fun stopCameraAndWait() {
        if (cameraIdle) return
        if (cameraState != CameraServiceState.STOPPING) {
            cameraState = CameraServiceState.STOPPING
            // stopService returning false means no service was running, so the state jumps
            // straight to STOPPED.
            if (!stopService(Intent(this, CameraCaptureService::class.java))) cameraState = CameraServiceState.STOPPED
        }
        // Polls every 50 ms until the service's own state changes reach STOPPED or FAILED.
        while (!cameraIdle) delay(50)
    }

    internal fun deferHostedCamera() {
        wantsHostedCamera = false
    }

    internal fun dismissAgentInvitation() {
        agentInvitation = null
    }

    /**
     * Clears only the session and its derived state. cameraAccount and config are left as they
     * are.
     */
    private suspend fun expireSession() {
        session = null
        savedSession = null
        wantsHostedCamera = false
        agentInvitation = null
        withContext(Dispatchers.IO) { sessionStore?.clear() }
        hostedMessage = R.string.hosted_session_expired
    }

    /**
     * Silently dropped while another hosted action or a manual pairing is running, so callers must
     * not rely on the action happening.
     */
    private fun hostedAction(onFinished: () -> Unit = {}, action: suspend () -> Unit) {
        if (hostedBusy || pairingInProgress) return
        hostedBusy = true
        hostedMessage = null
        scope.launch {
            try {
                action()
            } catch (exception: Exception) {
                // Any failure cancels the pending wish to enroll the hosted camera.
                wantsHostedCamera = false
                when ((exception as? HostedApiError)?.status) {
                    // A 401 signs the user out locally. If even that fails, the generic failure
                    // message is shown instead.
                    401 -> runCatching { expireSession() }.onFailure { hostedMessage = R.string.hosted_request_failed }
                    409 -> hostedMessage = R.string.hosted_email_registered
                    else -> hostedMessage = R.string.hosted_request_failed
                }
            } finally {
                hostedBusy = false
            }
            onFinished()
        }
    }
}

/*
 * Runs a foreground service that starts a native camera node on a background thread, then binds a
 * CameraX ImageCapture to the service's own lifecycle and captures still frames in a loop. Each
 * frame is decoded, rotated, scaled, re-encoded as JPEG and passed to NativeCvn.publishJpeg, and
 * the next capture is then posted on the main handler to keep the requested frame rate. The order
 * is onStartCommand, then the native start on networkExecutor, then startCamera on the main
 * thread, then the tick loop. Mutable fields other than destroyed change only on the main thread
 * through handler posts.
 */
package com.elberex.camera

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Handler
import android.os.IBinder
import android.os.LocaleList
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors

class CameraCaptureService : Service(), LifecycleOwner {
    private val app: ElberexApp get() = application as ElberexApp
    /**
     * The service is its own LifecycleOwner, so the CameraX binding made in startCamera is
     * released when onDestroy moves this registry to DESTROYED.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    private val handler = Handler(Looper.getMainLooper())
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    private lateinit var pairingStore: PairingStore

    private var imageCapture: ImageCapture? = null
    private var configuredPairing: String? = null
    /**
     * Keeps at most one clearKey job in flight while captureFrame runs every frame.
     */
    private var savingRegistration = false
    private var failed = false
    private var started = false
    /**
     * Locales the current notification text was built with, so a configuration change rebuilds it
     * only when the language actually changed.
     */
    private var notificationLocales: LocaleList? = null
    /**
     * Volatile because capture callbacks on cameraExecutor read it as well as the main thread.
     */
    @Volatile private var destroyed = false

    override fun onCreate() {
        super.onCreate()
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    private fun captureNotification(): Notification {
        notificationLocales = resources.configuration.locales
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW)
        // Creating a channel that already exists with this id updates its name, which lets a
        // locale change relabel it.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .build()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Before onStartCommand there is no foreground notification to replace.
        if (started && notificationLocales != resources.configuration.locales) {
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, captureNotification())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated start commands are ignored, so setup runs once per service instance.
        if (started) return START_NOT_STICKY
        started = true
        startForeground(NOTIFICATION_ID, captureNotification())
        val config = app.config
        pairingStore = app.cameraPairings()
        val cameraFiles = app.cameraFiles()
        if (app.usingHostedCamera) {
            // If the native side still has no camera IP after the timeout, the service fails;
            // captureFrame cancels this once an IP shows up.
            handler.postDelayed(hostedJoinTimeout, HOSTED_JOIN_TIMEOUT_MS)
        }
        // Holds the hostname only when a stored auth key exists, marking a key to be cleared once
        // the node is listed.
        configuredPairing = config.hostname.takeIf { config.paired && config.authkey.isNotEmpty() }
        // The native start blocks, so it runs off the main thread and posts its outcome back to
        // the handler.
        networkExecutor.execute {
            val error = runCatching {
                check(config.isValid())
                val roots = File(filesDir, "cvn-system-ca.pem"); NativeCvn.writeTrustRoots(roots)
                check(NativeCvn.startCamera(
                    config.hostname,
                    config.loginServer,
                    config.authkey,
                    config.nodeDirectory(cameraFiles!!).absolutePath,
                    roots.absolutePath,
                    config.tcpPort,
                    config.fps,
                    config.quality,
                    config.width,
                    config.height)) {
                    "Native camera could not start"
                }
            }.exceptionOrNull()
            handler.post {
                // The service may have been destroyed while the native start was running.
                if (!destroyed) {
                    if (error == null) startCamera() else fail(error)
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        destroyed = true
        // Stops the tick loop and the hosted-join timeout.
        handler.removeCallbacksAndMessages(null)
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        // shutdown still runs capture callbacks already queued, and those check destroyed before
        // publishing.
        cameraExecutor.shutdown()
        app.cameraState = CameraServiceState.STOPPING
        // Runs on the same single-thread executor as the start, so stopCamera always comes after a
        // start that is still pending.
        networkExecutor.execute {
            NativeCvn.stopCamera()
            handler.post {
                app.cameraState = if (failed) CameraServiceState.FAILED else CameraServiceState.STOPPED
            }
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun fail(error: Throwable) {
        Log.e(TAG, "Camera could not start", error)
        failed = true
        // stopSelf leads to onDestroy, which reports FAILED because of the flag set here.
        stopSelf()
    }

    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            // The provider may become ready after the service has already been destroyed.
            if (destroyed) return@addListener
            try {
                val provider = providerFuture.get()
                val selector = if (provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                } else {
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setTargetRotation(Surface.ROTATION_0)
                    .build()
                // The lifecycle has to reach STARTED for the bound use case to open the camera.
                lifecycleRegistry.currentState = Lifecycle.State.STARTED
                provider.bindToLifecycle(this, selector, capture)
                imageCapture = capture
                app.cameraState = CameraServiceState.RUNNING
                handler.post(tick)
            } catch (error: Exception) {
                fail(error)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private val tick = Runnable { captureFrame() }
    private val hostedJoinTimeout = Runnable {
        // An empty camera IP means the local node has not yet joined the network.
        if (NativeCvn.cameraIp().isEmpty()) fail(IllegalStateException("Timed out joining hosted network"))
    }

    private fun captureFrame() {
        val capture = imageCapture ?: return
        if (destroyed) return
        val localPeerListed = NativeCvn.cameraIp().isNotEmpty()
        if (localPeerListed) handler.removeCallbacks(hostedJoinTimeout)
        val pairing = configuredPairing
        // Once the node is listed, the stored key is cleared; configuredPairing is dropped only if
        // the clear succeeded, so a failure is retried on a later frame.
        if (pairing != null && !savingRegistration && localPeerListed) {
            savingRegistration = true
            networkExecutor.execute {
                val cleared = runCatching { pairingStore.clearKey(pairing) }.isSuccess
                handler.post {
                    if (cleared) {
                        configuredPairing = null
                        app.forgetPairingKey(pairing)
                    }
                    savingRegistration = false
                }
            }
        }
        // Read once per frame: index 0 is the frame rate, 1 the JPEG quality, 2 and 3 the output
        // width and height.
        val settings = NativeCvn.captureSettings()
        val startedAt = SystemClock.elapsedRealtime()
        capture.takePicture(cameraExecutor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                try {
                    if (!destroyed) publish(image, settings)
                } catch (error: Exception) {
                    Log.e(TAG, "JPEG encoding failed", error)
                } finally {
                    // Closing the image and scheduling the next tick in finally keeps the loop
                    // running even when encoding throws.
                    image.close()
                    scheduleNext(startedAt, settings[0])
                }
            }
            override fun onError(exception: ImageCaptureException) {
                if (!destroyed) Log.e(TAG, "Image capture failed", exception)
                scheduleNext(startedAt, settings[0])
            }
        })
    }

    private fun scheduleNext(startedAt: Long, fps: Int) {
        if (destroyed) return
        // Example: at 10 fps the interval is 100 ms; a capture that took 30 ms waits 70 ms, and
        // one that took 150 ms runs again at once.
        val interval = 1000L / fps
        val delay = (interval - (SystemClock.elapsedRealtime() - startedAt)).coerceAtLeast(0L)
        handler.postDelayed(tick, delay)
    }

    private fun publish(image: ImageProxy, settings: IntArray) {
        val capturedAt = System.currentTimeMillis()
        // For in-memory JPEG captures the first plane holds the encoded bytes, which are decoded
        // to a Bitmap here.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        // An undecodable frame is skipped; the caller's finally still schedules the next one.
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        var rotated = source
        var output = source
        try {
            // The target rotation is fixed at 0, so the reported rotation is applied to the pixels
            // before scaling.
            val rotation = image.imageInfo.rotationDegrees
            if (rotation != 0) {
                val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                rotated = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            }
            // A non-positive requested size falls back to the rotated image's own dimension.
            val width = settings[2].takeIf { it > 0 } ?: rotated.width
            val height = settings[3].takeIf { it > 0 } ?: rotated.height
            // createScaledBitmap returns the input bitmap when the size is unchanged, so output
            // may be the same object as rotated.
            output = Bitmap.createScaledBitmap(rotated, width, height, true)
            val encoded = ByteArrayOutputStream()
            if (output.compress(Bitmap.CompressFormat.JPEG, settings[1], encoded) && !destroyed) {
                val jpeg = encoded.toByteArray()
                // The frame listener is notified only for frames the native side accepted.
                if (NativeCvn.publishJpeg(jpeg, width, height, capturedAt)) {
                    app.onFrameCaptured?.invoke(jpeg, width, height)
                }
            }
        } finally {
            // Identity checks keep a bitmap shared between source, rotated and output from being
            // recycled twice.
            if (output !== rotated && output !== source) output.recycle()
            if (rotated !== source) rotated.recycle()
            source.recycle()
        }
    }

    companion object {
        private const val TAG = "CameraCaptureService"
        private const val CHANNEL_ID = "camera_capture_channel"
        private const val NOTIFICATION_ID = 1
        private const val HOSTED_JOIN_TIMEOUT_MS = 45_000L
        /**
         * Shared by all instances of the service, so a new instance's start queues behind an old
         * instance's stop.
         */
        private val networkExecutor = Executors.newSingleThreadExecutor()
    }
}

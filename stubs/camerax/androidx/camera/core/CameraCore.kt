/*
 * Stand-in for CameraX's androidx.camera.core, with only the members the app calls; not CameraX.
 * No machine here has a camera, so the camera is a folder of image files (JPEG or PNG) named by the
 * system property camera.frames, read in name order and cycled. ImageCapture hands each picture on
 * as a JPEG plane, with rotationDegrees from the system property camera.rotation (0 when unset);
 * ImageAnalysis hands Y planes of the same pictures to its analyzer while bound. Binding is done
 * by androidx.camera.lifecycle.ProcessCameraProvider.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** The stand-in's camera: the picture files of the camera.frames folder, in turn. */
class CameraFrames private constructor(private val files: List<File>, val rotationDegrees: Int) {
    private var next = 0

    @Synchronized
    fun nextBitmap(): Bitmap? = BitmapFactory.decodeFile(files[next++ % files.size].path)

    companion object {
        /** The camera, or null when camera.frames names no folder with pictures. */
        fun open(): CameraFrames? {
            val folder = File(System.getProperty("camera.frames") ?: return null)
            val files = folder.listFiles { file -> file.extension.lowercase() in setOf("jpg", "jpeg", "png") }
                ?.sortedBy { it.name }
            if (files.isNullOrEmpty()) return null
            return CameraFrames(files, System.getProperty("camera.rotation")?.toInt() ?: 0)
        }
    }
}

abstract class UseCase {
    @Volatile internal var camera: CameraFrames? = null

    internal open fun bind(frames: CameraFrames) {
        camera = frames
    }

    internal open fun unbind() {
        camera = null
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo
    val width: Int
    val height: Int

    interface PlaneProxy {
        val buffer: ByteBuffer
        val pixelStride: Int
        val rowStride: Int
    }
}

private class FrameImage(
    override val width: Int,
    override val height: Int,
    rotation: Int,
    bytes: ByteArray,
    stride: Int,
    private val onClose: () -> Unit = {},
) : ImageProxy {
    override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
        override val pixelStride = 1
        override val rowStride = stride
    })
    override val imageInfo = object : ImageInfo {
        override val rotationDegrees = rotation
    }

    override fun close() = onClose()
}

class ImageCaptureException(imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    class Builder {
        fun setCaptureMode(mode: Int) = this
        fun setTargetRotation(rotation: Int) = this
        fun build() = ImageCapture()
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val frames = camera
        executor.execute {
            val bitmap = frames?.nextBitmap()
            if (bitmap == null) {
                callback.onError(ImageCaptureException(ERROR_CAPTURE_FAILED, "No picture from the camera", null))
                return@execute
            }
            val jpeg = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg)
            val bytes = jpeg.toByteArray()
            callback.onCaptureSuccess(FrameImage(bitmap.width, bitmap.height, frames.rotationDegrees, bytes, bytes.size))
            bitmap.recycle()
        }
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_CAPTURE_FAILED = 2
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    private var analyzer: Pair<Executor, Analyzer>? = null
    private var thread: Thread? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    override fun bind(frames: CameraFrames) {
        super.bind(frames)
        // One frame at a time: the next is read once the analyzer has closed the last one, so none
        // queue up (the latest-only strategy).
        thread = Thread {
            val closed = Semaphore(0)
            try {
                while (camera === frames) {
                    val (executor, analyzer) = analyzer ?: break
                    val bitmap = frames.nextBitmap() ?: break
                    val image = FrameImage(bitmap.width, bitmap.height, frames.rotationDegrees, luminance(bitmap), bitmap.width) { closed.release() }
                    bitmap.recycle()
                    executor.execute { analyzer.analyze(image) }
                    closed.acquire()
                    Thread.sleep(100)
                }
            } catch (_: InterruptedException) {
            } catch (_: java.util.concurrent.RejectedExecutionException) {
            }
        }.apply { isDaemon = true; start() }
    }

    override fun unbind() {
        super.unbind()
        thread?.interrupt()
    }

    private fun luminance(bitmap: Bitmap): ByteArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return ByteArray(pixels.size) { i ->
            val p = pixels[i]
            ((299 * (p shr 16 and 0xff) + 587 * (p shr 8 and 0xff) + 114 * (p and 0xff)) / 1000).toByte()
        }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }

    fun setSurfaceProvider(provider: SurfaceProvider) {}
}

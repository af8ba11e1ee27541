/*
 * Shows the back camera and decodes QR codes from its frames, then returns the first decoded text
 * with RESULT_OK under the LINK extra. Once the camera provider is ready, onCreate binds a preview
 * and an analysis use case. The analysis frames go to scan on one background thread, and scan
 * reads them through luminance and the QR reader. The delivered flag is shared between that thread
 * and the UI thread so that only one result is ever set. If camera setup fails, the activity shows
 * a toast and closes.
 */
package com.elberex.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class PairingScanActivity : AppCompatActivity() {
	/**
	 * One thread runs all analysis, so two frames never use the shared reader at once.
	 */
	private val executor = Executors.newSingleThreadExecutor()
	private val delivered = AtomicBoolean()
	private val reader = QRCodeReader()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val preview = PreviewView(this)
		setContentView(preview)
		val providerFuture = ProcessCameraProvider.getInstance(this)
		providerFuture.addListener({
			// The provider may become ready after the activity has closed, and binding is skipped
			// in that case.
			if (isDestroyed || isFinishing) return@addListener
			try {
				val provider = providerFuture.get()
				val previewUse = Preview.Builder().build().also {
					it.setSurfaceProvider(preview.surfaceProvider)
				}
				// KEEP_ONLY_LATEST drops frames that arrive while one is being scanned. Each frame
				// is closed after scan so the camera can deliver the next one.
				val analysis = ImageAnalysis.Builder()
					.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
					.build()
					.also { it.setAnalyzer(executor) { frame -> try { scan(frame) } finally { frame.close() } } }
				provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, previewUse, analysis)
			} catch (_: Exception) {
				// Any failure while getting the provider or binding the use cases ends the scan
				// screen.
				Toast.makeText(this, R.string.scan_camera_failed, Toast.LENGTH_LONG).show()
				finish()
			}
		}, ContextCompat.getMainExecutor(this))
	}

	override fun onDestroy() {
		executor.shutdown()
		super.onDestroy()
	}

	private fun scan(frame: ImageProxy) {
		// Frames still queued after a code has been found are skipped.
		if (delivered.get()) return
		val source = luminance(frame) ?: return
		val result = try {
			reader.decode(BinaryBitmap(HybridBinarizer(source)))
		} catch (_: ReaderException) {
			return
		} finally {
			// reset clears the reader's state between frames, whether decoding succeeded or not.
			reader.reset()
		}
		// Only the first decoded code is returned to the caller.
		if (delivered.compareAndSet(false, true)) runOnUiThread {
			setResult(Activity.RESULT_OK, Intent().putExtra(LINK, result.text))
			finish()
		}
	}

	// Copies the Y plane row by row into a tightly packed array, skipping any row padding.
	private fun luminance(frame: ImageProxy): PlanarYUVLuminanceSource? {
		val plane = frame.planes[0]
		// Only a packed luminance plane is handled, so frames whose pixel stride is not one are
		// skipped.
		if (plane.pixelStride != 1) return null
		// A duplicate has its own position, so moving it leaves the frame's buffer untouched.
		val buffer = plane.buffer.duplicate()
		val origin = buffer.position()
		val width = frame.width
		val height = frame.height
		val count = width * height
		// Checks that the last row fits in the buffer. For example, 640x480 with rowStride 704
		// needs origin + 479*704 + 640 = origin + 337856 bytes.
		if (count <= 0 || origin + (height - 1) * plane.rowStride + width > buffer.limit()) return null
		val bytes = ByteArray(count)
		for (y in 0 until height) {
			buffer.position(origin + y * plane.rowStride)
			buffer.get(bytes, y * width, width)
		}
		// The packed array covers the full frame, so the crop is the whole image and nothing is
		// mirrored.
		return PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false)
	}

	companion object {
		const val LINK = "pairing_link"
	}
}

/*
 * Stand-in for CameraX's ProcessCameraProvider, with only the members the app calls; not CameraX.
 * Its one camera faces back and is the camera.frames folder of androidx.camera.core's stand-in:
 * without that folder there is no camera and bindToLifecycle throws. A binding ends when the
 * owner's lifecycle is destroyed.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraFrames
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    fun hasCamera(selector: CameraSelector): Boolean = selector === CameraSelector.DEFAULT_BACK_CAMERA && CameraFrames.open() != null

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        val frames = CameraFrames.open()
        require(frames != null && selector === CameraSelector.DEFAULT_BACK_CAMERA) { "No available camera can be found" }
        useCases.forEach { it.bind(frames) }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) useCases.forEach { it.unbind() }
        })
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(ProcessCameraProvider()) }
    }
}

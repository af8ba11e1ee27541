/*
 * Stand-in for CameraX's PreviewView, with only the members the app calls; not CameraX. The
 * stand-in camera draws no preview, so this is an empty view.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider = object : Preview.SurfaceProvider {}
}

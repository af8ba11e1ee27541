/*
 * Shared by the tests: the activation stand-in, settings files, camera pictures and reading frames.
 */
package com.elberex.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.elberex.activation.ActivationServer
import com.elberex.phone.Phone
import java.io.File
import java.net.URL
import org.robolectric.RuntimeEnvironment

const val INVITE = "test-invite"
val activation by lazy { ActivationServer(setOf(INVITE)).start() }
val app: ElberexApp get() = RuntimeEnvironment.getApplication() as ElberexApp

fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

fun writeConfig(port: Int, fields: String = "") =
    File(app.filesDir, "config.json").writeText("""{"hostname":"camera-local","login_server":"https://activation.example","tcp_port":$port$fields}""")

/** Points the stand-in camera at a folder holding [pictures], or at none. */
fun useFrames(vararg pictures: Bitmap, rotation: Int = 0) {
    val folder = File(app.cacheDir, "frames-${System.nanoTime()}").apply { mkdirs() }
    pictures.forEachIndexed { i, bitmap -> File(folder, "$i.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    if (pictures.isEmpty()) System.clearProperty("camera.frames") else System.setProperty("camera.frames", folder.path)
    System.setProperty("camera.rotation", "$rotation")
}

fun picture(width: Int = 64, height: Int = 48, paint: Canvas.() -> Unit = { drawColor(Color.GREEN) }): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { paint(Canvas(it)) }

/** Taps [id] once the screen has enabled it, as a user waits for a greyed-out button. */
fun Phone.tapEnabled(id: String) = waitUntil { view(id).isEnabled }.tap(id)

fun fetchJpeg(port: Int): ByteArray = URL("http://127.0.0.1:$port/").readBytes()

fun newAccount(): HostedSession = activation.let { app.hostedApi!!.signUp("u${System.nanoTime()}@example.com", "password1", INVITE) }

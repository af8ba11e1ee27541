/*
 * Stand-in for the phone around the app, under Robolectric; not part of the app. It does the
 * phone's part and no more: launches MainActivity as the launcher does, runs the services and
 * activities that the app starts and stops, hands activity results back, answers permission
 * requests, changes the phone's language, lets time pass with the main looper running, and taps,
 * types and reads the screen.
 * PhoneSession drives it from standard input; the tests drive it directly.
 */
package com.elberex.phone

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.elberex.camera.CameraCaptureService
import com.elberex.camera.ElberexApp
import com.elberex.camera.MainActivity
import com.elberex.camera.PairingScanActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class Phone {
    val app: ElberexApp get() = RuntimeEnvironment.getApplication() as ElberexApp
    private val activities = ArrayDeque<Pair<ActivityController<out Activity>, ShadowActivity.IntentForResult?>>()
    var service: ServiceController<CameraCaptureService>? = null
        private set
    private var seenStarts = 0
    private var answered: ShadowActivity.PermissionsRequest? = null
    private var typedDialog: Dialog? = null
    private var typed = 0

    val front: Activity get() = activities.last().first.get()
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun launch(): Phone {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        activities.addLast(Robolectric.buildActivity(MainActivity::class.java, intent).setup() to null)
        return settle()
    }

    /** The front screen is left and come back to, as when the user switches apps. */
    fun resume(): Phone {
        activities.last().first.pause().resume()
        return settle()
    }

    /** Lets the main looper run due work, then starts and stops what the app asked for. */
    fun settle(): Phone {
        shadowOf(Looper.getMainLooper()).idle()
        val instrumentation = shadowOf(app)
        // Read without taking them off the list, which stopService looks in, as Android would.
        val starts = instrumentation.allStartedServices
        starts.drop(seenStarts).forEach { started ->
            if (service == null) service = Robolectric.buildService(CameraCaptureService::class.java, started).create()
            service!!.startCommand(0, 1)
        }
        seenStarts = starts.size
        val stopped = generateSequence { instrumentation.nextStoppedService }.count() > 0
        service?.takeIf { stopped || shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
        }
        // The app's own activities; a permission request goes to answerPermission instead.
        shadowOf(front).nextStartedActivityForResult?.takeIf { it.intent.component?.className == PairingScanActivity::class.java.name }?.let { request ->
            activities.last().first.pause()
            activities.addLast(Robolectric.buildActivity(PairingScanActivity::class.java, request.intent).setup() to request)
        }
        if (activities.size > 1 && front.isFinishing) {
            val (finished, request) = activities.removeLast()
            val shadow = shadowOf(finished.get())
            finished.destroy()
            activities.last().first.resume()
            shadowOf(front).receiveResult(request!!.intent, shadow.resultCode, shadow.resultIntent)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    /** [millis] of the app's time pass, as they do on a phone, in steps of [step] real milliseconds. */
    fun wait(millis: Long, step: Long = 50) {
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(step)
            settle()
        }
    }

    /** Lets time pass quickly until [condition] holds; fails after [seconds] real seconds. */
    fun waitUntil(seconds: Int = 20, condition: () -> Boolean): Phone {
        val deadline = System.nanoTime() + seconds * 1_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "Timed out; the screen shows:\n${screen()}" }
            wait(50, 10)
        }
        return this
    }

    /** The front screen's view with the id name [id]. */
    fun view(id: String): View = front.findViewById(front.resources.getIdentifier(id, "id", front.packageName))

    /** A view that is disabled or not shown does nothing when tapped, as on a phone. */
    fun tap(id: String): Phone {
        val view = view(id)
        if (view.isEnabled && view.isShown) view.performClick() else println("$id is disabled")
        return settle()
    }

    fun type(text: String): Phone {
        val dialog = checkNotNull(dialog) { "No dialog is open" }
        if (dialog !== typedDialog) typed = 0
        typedDialog = dialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().elementAt(typed++).setText(text)
        return settle()
    }

    fun press(text: String): Phone {
        val dialog = checkNotNull(dialog) { "No dialog is open" }
        views(dialog.window!!.decorView).filterIsInstance<Button>().first { it.text.toString().equals(text, ignoreCase = true) }.performClick()
        return settle()
    }

    /** Answers through the activity's own result dispatch, which ends the request as Android does. */
    fun answerPermission(grant: Boolean): Phone {
        val request = shadowOf(front).lastRequestedPermission?.takeIf { it !== answered } ?: error("No permission request is pending")
        answered = request
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        shadowOf(front).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
        return settle()
    }

    /**
     * The user picks the language [tag] in the phone's settings. Android hands the new configuration
     * to the app and its running service, and creates the front screen again.
     */
    fun locale(tag: String): Phone {
        RuntimeEnvironment.setQualifiers("+b+" + tag.replace('-', '+'))
        val configuration = app.resources.configuration
        app.onConfigurationChanged(configuration)
        service?.get()?.onConfigurationChanged(configuration)
        activities.last().first.configurationChange(configuration).visible()
        return settle()
    }

    fun text(id: String): String = (view(id) as TextView).text.toString()

    fun screen(): String = buildString {
        val root = front.window.decorView
        views(root).forEach { view ->
            val name = if (view.id > 0) runCatching { front.resources.getResourceEntryName(view.id) }.getOrNull() else null
            when {
                view is Button -> appendLine("[${view.text}]${if (view.isEnabled) "" else " (disabled)"}${name?.let { " $it" }.orEmpty()}")
                view is TextView && view.text.isNotEmpty() -> appendLine("${name ?: "text"}: ${view.text}")
            }
        }
        dialog?.let { dialog ->
            appendLine("-- dialog --")
            views(dialog.window!!.decorView).forEach { view ->
                when (view) {
                    is Button -> if (view.visibility == View.VISIBLE) appendLine("[${view.text}]")
                    is EditText -> appendLine("field (${view.hint}): ${view.text}")
                    is TextView -> if (view.text.isNotEmpty()) appendLine(view.text)
                    else -> view.contentDescription?.let { appendLine("image: $it") }
                }
            }
        }
        service?.let { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(shadowOf(it.get()).lastForegroundNotificationId) }?.let {
            appendLine("notification: ${shadowOf(it).contentTitle} / ${shadowOf(it).contentText}")
        }
        ShadowToast.getTextOfLatestToast()?.let { appendLine("toast: $it") }
        app.getSystemService(ClipboardManager::class.java).primaryClip?.let { appendLine("clipboard: ${it.getItemAt(0).text}") }
    }

    fun shot(file: File) {
        val view = (dialog?.window ?: front.window).decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun views(view: View): Sequence<View> = sequence {
        if (view.visibility != View.VISIBLE) return@sequence
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }
}

/*
 * For each screen it reaches, prints the visible texts in view order, with clickable ones in
 * brackets, then draws the window into a PNG named after the activity. The run launches Main from
 * the launcher intent, waits for the Spotify token and shows Main. With a tap, it runs any started
 * RecognitionService until notification 1002 appears, prints it and sends its content intent, then
 * shows whichever activity started next. Native graphics mode lets the drawn bitmap hold real
 * pixels.
 */
package com.obtetec.recognizer

import android.app.Activity
import android.app.NotificationManager
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.obtetec.recognizer.activities.Main
import com.obtetec.recognizer.services.RecognitionService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as its launcher does, on the local services, and shows each screen it reaches:
 * the texts on it, and a PNG in target/screens/. -Dtap=<button id> taps a button on the first
 * screen; -Dtone=<Hz> is what the microphone hears (silence without it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppHarness() {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        startServices()
        System.getProperty("tone")?.let { playTone(it.toDouble()) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(Main::class.java, launch).setup().get()
        // Spotify calls use Main.tokenCompanion, so Main is shown only once the token is filled.
        waitFor("the Spotify token") { Main.tokenCompanion.isNotEmpty() }
        show(main)
        // Without -Dtap the run ends after the first screen.
        val tap = System.getProperty("tap") ?: return
        // The microphone permission is granted ahead of time, so a tap on listen starts the
        // service instead of asking for the permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // The tap property is an id name looked up in this package's resources.
        main.findViewById<View>(main.resources.getIdentifier(tap, "id", app.packageName)).performClick()
        // Only when the tap started a service: run it, wait for its notification, print that
        // notification and open what it leads to.
        shadowOf(app).nextStartedService?.let { service ->
            Robolectric.buildService(RecognitionService::class.java, service).create().startCommand(0, 1)
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
            waitFor("the recognition's notification") { notifications.getNotification(1002) != null }
            val notification = notifications.getNotification(1002)
            println("== Notification: ${shadowOf(notification).contentTitle} ${shadowOf(notification).contentText}")
            notification.contentIntent.send()
        }
        (shadowOf(main).nextStartedActivity ?: shadowOf(app).nextStartedActivity)?.let { next ->
            show(Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get())
        }
    }

    private fun show(activity: Activity) {
        // Lets queued work run, because the condition becomes true only on its 51st evaluation.
        var rounds = 0
        waitFor("the screen to settle") { ++rounds > 50 }
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // A view that was never laid out has zero size. Coercing to at least 1 keeps createBitmap
        // from rejecting a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        // mkdirs creates target/screens on first use, and each activity class's file is
        // overwritten on every run.
        val file = File("target/screens/${activity.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (picture: $file)")
        // A dialog still open over the screen has its texts listed after the screen's.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("== Dialog")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
    }

    /**
     * Walks the view tree depth first and skips anything not shown. Clickable TextViews, including
     * Buttons since Button extends TextView, are bracketed.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(if (view.isClickable) "[${view.text}]" else view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

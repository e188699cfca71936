/*
 * Runs the app under Robolectric on the host and reports what it shows. start() sets up the host's
 * shadows, optionally points the library at a local cloud, picks a launcher activity and builds
 * its intent from system properties. It then opens the activity and optionally presses gamepad
 * keys, and prints the visible text tree, any showing dialog and a PNG of the last frame. shown is
 * a stack of activity controllers: open() pauses the top and pushes a new one. run() advances the
 * main looper with wall time, follows activities the top starts in the same package, pops finished
 * ones and redraws into one shared bitmap.
 */
package br.com.lanletia.fliper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.URI

/**
 * Starts the app in Robolectric as a tap on its launcher icon does, presses the keys asked for, and
 * prints what the screen then shows. Not part of the test suite; README.md gives the command:
 *   -Dactivity=NAME   which launcher entry (default: the first in the manifest)
 *   -Dextras="..."    extras in `am start` form: --es/--ez/--ei/--el KEY VALUE
 *   -Dwait=MS         how long to let the app's workers run after the start, and again after the keys,
 *                     before reading the screen
 *   -Dkeys=A,B,...    KeyEvent names (BUTTON_START, DPAD_DOWN, BUTTON_A...) pressed in order on a gamepad
 *   -Dcloud=DIR       with -Plocal-cloud, the folder that the cloud stand-in serves (an empty one if left out)
 * An activity that the app starts opens on top, and the keys go on to it; one that finishes shows the one below.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartApp {
    /**
     * The stack of controllers; top is its last entry, so open() must have pushed at least one
     * before top is used.
     */
    private val shown = ArrayList<ActivityController<Activity>>()
    private val top get() = shown.last().get()
    /**
     * Created on the first frame whose decor view has a width and then reused, so its size is the
     * one the view had then.
     */
    private var bitmap: Bitmap? = null

    @Test fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The host's part: its player gets media info for any file (it decodes none), so the menu's music plays.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // ... and its storage reports room (Robolectric's StatFs reads 0 bytes free), so downloads don't warn of it.
        ShadowStatFs.registerStats(context.filesDir, 1_000_000, 1_000_000, 1_000_000)
        // The cloud is wired only when the build's cloud base points at localhost.
        if (URI(BuildConfig.FLIPER_CLOUD_BASE).host == "localhost") {
            val server = TestCloud.server
            // As a paired device holds it; the same token serves the Lab's extras.
            LibraryRepository(context).setCloud(TestCloud.privateBase, TestCloud.token)
            println("== nuvem: ${TestCloud.privateBase} servindo ${server.root}, token ${TestCloud.token}")
        }
        val launchers = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName), 0)
        val wanted = System.getProperty("activity")
        // With no property, the first launcher entry is used; otherwise an entry matches by
        // ".NAME" suffix or full class name, e.g. -Dactivity=MainActivity matches any class ending
        // in ".MainActivity".
        val info = launchers.firstOrNull { wanted == null || it.activityInfo.name.endsWith(".$wanted") || it.activityInfo.name == wanted }
            ?: error("no launcher entry ${wanted ?: ""} among ${launchers.map { it.activityInfo.name }}")
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Words are taken three at a time as kind, key and value, e.g. "--ei level 3" becomes
        // putExtra("level", 3); values can't hold spaces, and a leftover group of one or two words
        // fails with an index error.
        val args = System.getProperty("extras").orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        for (i in args.indices step 3) {
            val (kind, key, value) = Triple(args[i], args[i + 1], args[i + 2])
            when (kind) {
                "--es" -> intent.putExtra(key, value)
                "--ez" -> intent.putExtra(key, value.toBoolean())
                "--ei" -> intent.putExtra(key, value.toInt())
                "--el" -> intent.putExtra(key, value.toLong())
                else -> error("unknown extra kind $kind")
            }
        }
        // App log output goes to stdout, interleaved with the printed dump.
        ShadowLog.stream = System.out
        val keys = System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // A pad's keys take the screen out of touch mode, as on a TV box; then views can hold focus.
        if (keys.isNotEmpty()) { connectPad(PAD); ShadowInstrumentation.getInstrumentation().setInTouchMode(false) }
        open(intent)
        // Defaults to 1500 ms when -Dwait is not given.
        val wait = System.getProperty("wait")?.toLong() ?: 1500L
        run(wait)
        keys.forEachIndexed { i, name ->
            val code = KeyEvent.keyCodeFromString("KEYCODE_$name").takeIf { it != KeyEvent.KEYCODE_UNKNOWN } ?: error("unknown key $name")
            println("== key $name")
            top.padKey(code, true, PAD); top.padKey(code, false, PAD)
            run(if (i == keys.lastIndex) wait else 500L)
        }
        println("== ${top.javaClass.name} shows:")
        dump(top.window.decorView, "  ")
        // Only the latest dialog is printed, and only while it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("== dialog:"); dump(it.window!!.decorView, "  ") }
        bitmap?.let { frame ->
            val png = File("target/start.png")
            png.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${png.absolutePath}")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        // The previous top is paused and stopped but kept, so it can be restarted when the new one
        // finishes.
        shown.lastOrNull()?.pause()?.stop()
        // The class is loaded from the intent's component name, and setup() takes the activity
        // through create, start and resume.
        shown += Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /**
     * Lets the app run for [ms], its clock moving with the wall's, and draws a frame on each tick as the
     * screen would (views that animate in onDraw move on).
     */
    private fun run(ms: Long) {
        var now = System.currentTimeMillis()
        val until = now + ms
        while (now < until) {
            Thread.sleep(50)
            // last keeps the previous time while now moves on, so the looper advances by exactly
            // the wall time that passed, e.g. 53 ms after a 53 ms sleep.
            val last = now.also { now = System.currentTimeMillis() }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last))
            // Only activities in the app's own package are opened; starts aimed at other packages
            // are dropped.
            shadowOf(top).nextStartedActivity?.takeIf { it.component?.packageName == top.packageName }?.let(::open)
            // A finished top is destroyed and the one below restarted and resumed; the bottom
            // activity is never popped, even when finishing.
            if (top.isFinishing && shown.size > 1) { shown.removeAt(shown.lastIndex).pause().stop().destroy(); shown.last().restart().resume() }
            val root = top.window.decorView
            // Frames are drawn only once layout has given the decor view a width.
            if (root.width > 0) root.draw(Canvas(bitmap ?: Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { bitmap = it }))
        }
    }

    /**
     * The device id passed to connectPad and padKey, so every key comes from the same pad.
     */
    private companion object { const val PAD = 7 }

    private fun dump(view: View, indent: String) {
        // An invisible view is skipped along with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Order matters: AdapterView is tested before ViewGroup because it is one, so lists print
        // their items rather than their child views; views of the app's own package without text
        // print their class name.
        when {
            view is TextView && view.text.isNotBlank() -> println("$indent${view.text}")
            view is AdapterView<*> -> for (i in 0 until view.count) println("$indent- ${view.getItemAtPosition(i)}")
            view is ViewGroup -> for (i in 0 until view.childCount) dump(view.getChildAt(i), indent)
            view.javaClass.name.startsWith("br.com.lanletia") -> println("$indent[${view.javaClass.simpleName}]")
        }
    }
}

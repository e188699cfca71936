package br.com.lanletia.fliper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Starts the app in Robolectric as a tap on its launcher icon does and prints what the first
 * screen shows. Not part of the test suite; README.md gives the command:
 *   -Dactivity=NAME   which launcher entry (default: the first in the manifest)
 *   -Dextras="..."    extras in `am start` form: --es/--ez/--ei/--el KEY VALUE
 *   -Dwait=MS         how long to let the app's workers run before reading the screen
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartApp {
    @Test fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launchers = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName), 0)
        val wanted = System.getProperty("activity")
        val info = launchers.firstOrNull { wanted == null || it.activityInfo.name.endsWith(".$wanted") || it.activityInfo.name == wanted }
            ?: error("no launcher entry ${wanted ?: ""} among ${launchers.map { it.activityInfo.name }}")
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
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
        ShadowLog.stream = System.out
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name) as Class<Activity>, intent).setup().get()
        val root = activity.window.decorView
        val bitmap by lazy { Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888) }
        val until = System.currentTimeMillis() + (System.getProperty("wait")?.toLong() ?: 1500L)
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(50)
            if (root.width > 0) root.draw(Canvas(bitmap)) // a frame, as the screen would draw one: views that animate in onDraw move on
        }
        println("== ${info.activityInfo.name} shows:")
        dump(activity.window.decorView, "  ")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("== dialog:"); dump(it.window!!.decorView, "  ") }
        if (root.width > 0 && root.height > 0) {
            val png = File("target/start.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${png.absolutePath}")
        }
    }

    private fun dump(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        when {
            view is TextView && view.text.isNotBlank() -> println("$indent${view.text}")
            view is AdapterView<*> -> for (i in 0 until view.count) println("$indent- ${view.getItemAtPosition(i)}")
            view is ViewGroup -> for (i in 0 until view.childCount) dump(view.getChildAt(i), indent)
            view.javaClass.name.startsWith("br.com.lanletia") -> println("$indent[${view.javaClass.simpleName}]")
        }
    }
}

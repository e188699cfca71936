/*
 * Passes the GL view's error and event streams on to the game activity. Every error code makes the
 * activity fail with its matching error text. Only the first rendered frame marks the activity
 * ready and runs one-time setup. Each function suspends until its stream ends, so each one needs
 * its own coroutine.
 */
package br.com.lanletia.fliper

import android.os.SystemClock
import android.util.Log
import com.swordfish.libretrodroid.GLRetroView

internal suspend fun collectGlRetroErrors(activity: GameActivity, view: GLRetroView) {
    view.glRetroErrors.collect { code ->
        activity.fail(activity.errorText(code))
    }
}

internal suspend fun collectGlRetroEvents(
    view: GLRetroView,
    activity: GameActivity,
    sha: String,
    sram: ByteArray?,
) {
    view.glRetroEvents.collect { event ->
        when (event) {
            GLRetroView.GLRetroEvents.FrameRendered -> {
                activity.frames++
                if (activity.frames != 1L) return@collect
                activity.ready = true
                activity.applyVideo()
                activity.showMenuHint()
                // Multitap is checked only at that first frame, and only when three or more
                // gamepads are connected.
                if (ControllerSupport.gamepads().size >= 3) {
                    activity.enableMultitap()
                }
                if (!activity.paused) activity.playSession?.resume(SystemClock.elapsedRealtime())
                Log.i(GameActivity.TAG, "primeiro quadro: núcleo ${activity.core.info.name}@${activity.core.info.version}, jogo $sha")
                sram?.let {
                    // Compares the core's current SRAM with the bytes passed in. If serializeSRAM
                    // throws, the result is logged as false and the exception does not propagate.
                    val matches = runCatching { view.serializeSRAM(true).contentEquals(it) }.getOrDefault(false)
                    Log.i(GameActivity.TAG, "SRAM restaurada no núcleo confere: $matches")
                }
            }
            else -> Unit
        }
    }
}

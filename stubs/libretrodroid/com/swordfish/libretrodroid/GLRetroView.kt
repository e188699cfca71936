// Stand-in for the emulator library's GL view (the native renderer and cores are not rebuilt).
// It reads the game file, "renders" a frame every 16 ms on the main looper while resumed, and
// keeps the game's state and battery RAM as bytes, so the game screen's own code runs.
package com.swordfish.libretrodroid

import android.content.Context
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The library's view is a GLSurfaceView that runs the libretro core and draws its frames. This one
 * runs no core and draws nothing: it only counts frames, and it keeps keys, controller types,
 * shader and viewport without any effect.
 */
class GLRetroView(context: Context, data: GLRetroViewData) : SurfaceView(context), DefaultLifecycleObserver {

    sealed class GLRetroEvents {
        object FrameRendered : GLRetroEvents()
    }

    private val events = MutableSharedFlow<GLRetroEvents>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val errors = MutableSharedFlow<Int>(replay = 1)
    val glRetroEvents: Flow<GLRetroEvents> get() = events
    val glRetroErrors: Flow<Int> get() = errors

    var shader: ShaderConfig = data.shader
    var viewport = RectF(0f, 0f, 1f, 1f)

    /** Checksum of the game file: a state only loads back into the game that made it. */
    private val game: Long
    private val sram = data.saveRAMState?.copyOf() ?: ByteArray(SRAM_BYTES)
    private var frame = 0L
    private var speed = 1
    private val held = HashMap<Int, MutableSet<Int>>()
    private val controllerTypes = HashMap<Int, Int>()
    private var audio = true
    private var running = false
    private val ticker = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            if (!LibretroDroid.paused) {
                synchronized(this@GLRetroView) { frame += speed }
                events.tryEmit(GLRetroEvents.FrameRendered)
            }
            ticker.postDelayed(this, FRAME_MS)
        }
    }

    init {
        // Each game starts with the engine running, as in a fresh process.
        LibretroDroid.resume()
        val rom = runCatching { File(data.gameFilePath!!).readBytes() }.getOrNull()
        game = rom?.let { CRC32().apply { update(it) }.value } ?: 0L
        // 1: the core refused the game.
        if (rom == null || rom.isEmpty()) errors.tryEmit(1)
    }

    fun onResume() {
        if (running) return
        running = true
        ticker.postDelayed(tick, FRAME_MS)
    }

    fun onPause() {
        running = false
        ticker.removeCallbacks(tick)
    }

    override fun onResume(owner: LifecycleOwner) = onResume()
    override fun onPause(owner: LifecycleOwner) = onPause()
    override fun onDestroy(owner: LifecycleOwner) = onPause()

    /** Game id, frame counter and battery RAM. The flag is the caller's hint; this stand-in has no GL thread to wait for. */
    @Synchronized
    fun serializeState(wait: Boolean): ByteArray =
        ByteBuffer.allocate(16 + sram.size).putLong(game).putLong(frame).put(sram).array()

    @Synchronized
    fun unserializeState(state: ByteArray, wait: Boolean): Boolean {
        if (state.size != 16 + sram.size) return false
        val input = ByteBuffer.wrap(state)
        if (input.getLong() != game) return false
        frame = input.getLong()
        input.get(sram)
        return true
    }

    @Synchronized
    fun serializeSRAM(wait: Boolean): ByteArray = sram.copyOf()

    /** Restarts the game; the battery RAM stays. */
    @Synchronized
    fun reset(wait: Boolean) {
        frame = 0
        held.clear()
    }

    @Synchronized
    fun sendKeyEvent(action: Int, keyCode: Int, port: Int) {
        val keys = held.getOrPut(port) { HashSet() }
        if (action == KeyEvent.ACTION_DOWN) keys += keyCode else keys -= keyCode
    }

    @Synchronized
    fun setControllerType(port: Int, type: Int) { controllerTypes[port] = type }

    @Synchronized
    fun setFrameSpeed(speed: Int) { this.speed = speed.coerceAtLeast(1) }

    /**
     * Only stores the flag, which nothing reads, while in the library this call turns the game's
     * sound on or off.
     */
    fun setAudioEnabled(enabled: Boolean) { audio = enabled }

    private companion object {
        const val FRAME_MS = 16L
        const val SRAM_BYTES = 8 * 1024
    }
}

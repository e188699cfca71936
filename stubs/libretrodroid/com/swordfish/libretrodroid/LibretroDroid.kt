// Stand-in for the emulator library's native engine switch (the native renderer is not rebuilt):
// pause() holds every GLRetroView's frames until resume().
package com.swordfish.libretrodroid

object LibretroDroid {
    @Volatile
    internal var paused = false

    fun pause() { paused = true }

    fun resume() { paused = false }
}

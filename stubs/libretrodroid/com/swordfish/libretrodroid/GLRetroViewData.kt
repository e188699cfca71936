// Stand-in for the emulator library's launch settings (the native renderer is not rebuilt):
// only the fields that GameActivity sets.
package com.swordfish.libretrodroid

import android.content.Context

class GLRetroViewData(context: Context) {
    var coreFilePath: String? = null
    var gameFilePath: String? = null
    var systemDirectory: String? = null
    var savesDirectory: String? = null
    var saveRAMState: ByteArray? = null
    var variables: Array<Variable> = emptyArray()
    var shader: ShaderConfig = ShaderConfig.Sharp
    var preferLowLatencyAudio = false
    var rumbleEventsEnabled = true
}

/** A core option, key and value. */
data class Variable(val key: String, val value: String)

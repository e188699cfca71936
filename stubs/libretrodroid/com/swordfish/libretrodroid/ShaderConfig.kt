// Stand-in for the emulator library's shader choice (the native renderer is not rebuilt).
package com.swordfish.libretrodroid

sealed class ShaderConfig {
    object Sharp : ShaderConfig()
    object CRT : ShaderConfig()
    object LCD : ShaderConfig()

    /** Smooth upscaling; two instances are alike, so a view's shader is not swapped for an equal one. */
    class CUT : ShaderConfig() {
        override fun equals(other: Any?) = other is CUT
        override fun hashCode() = CUT::class.hashCode()
    }
}

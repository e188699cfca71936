/*
 * Loads a rewind snapshot into the view and returns any thrown exception as a failed Result.
 */
package br.com.lanletia.fliper

import com.swordfish.libretrodroid.GLRetroView

internal suspend fun unserializeRewindState(view: GLRetroView, state: ByteArray): Result<Boolean> =
    runCatching { view.unserializeState(state, true) }

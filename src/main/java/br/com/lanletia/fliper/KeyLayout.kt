package br.com.lanletia.fliper

import android.view.KeyEvent

/**
 * Leitor de arquivos .kl: cada linha `key <código> <nome>` vira código de tecla → keycode
 * do Android. Linhas `key usage` e nomes desconhecidos são ignorados.
 */
object KeyLayout {
  /** Base dos códigos Linux de botão de gamepad (BTN_SOUTH ...). */
  const val BTN_GAMEPAD = 0x130

  /** Nomes do .kl → keycode do Android. */
  private val NAMES: Map<String, Int> = buildMap {
    put("BUTTON_A", KeyEvent.KEYCODE_BUTTON_A)
    put("BUTTON_B", KeyEvent.KEYCODE_BUTTON_B)
    put("BUTTON_C", KeyEvent.KEYCODE_BUTTON_C)
    put("BUTTON_X", KeyEvent.KEYCODE_BUTTON_X)
    put("BUTTON_Y", KeyEvent.KEYCODE_BUTTON_Y)
    put("BUTTON_Z", KeyEvent.KEYCODE_BUTTON_Z)
    put("BUTTON_L1", KeyEvent.KEYCODE_BUTTON_L1)
    put("BUTTON_R1", KeyEvent.KEYCODE_BUTTON_R1)
    put("BUTTON_L2", KeyEvent.KEYCODE_BUTTON_L2)
    put("BUTTON_R2", KeyEvent.KEYCODE_BUTTON_R2)
    put("BUTTON_THUMBL", KeyEvent.KEYCODE_BUTTON_THUMBL)
    put("BUTTON_THUMBR", KeyEvent.KEYCODE_BUTTON_THUMBR)
    put("BUTTON_START", KeyEvent.KEYCODE_BUTTON_START)
    put("BUTTON_SELECT", KeyEvent.KEYCODE_BUTTON_SELECT)
    put("BUTTON_MODE", KeyEvent.KEYCODE_BUTTON_MODE)
    put("BACK", KeyEvent.KEYCODE_BACK)
    put("DPAD_UP", KeyEvent.KEYCODE_DPAD_UP)
    put("DPAD_DOWN", KeyEvent.KEYCODE_DPAD_DOWN)
    put("DPAD_LEFT", KeyEvent.KEYCODE_DPAD_LEFT)
    put("DPAD_RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT)
  }

  /**
   * Text after '#' is dropped. The code can be decimal or "0x" hex, e.g. "key 0x130 BUTTON_A" maps
   * 304 to KEYCODE_BUTTON_A. When a code repeats, the later line wins.
   */
  fun parse(text: String): Map<Int, Int> = text.lineSequence()
    .map { it.substringBefore('#').trim().split(Regex("\\s+")) }
    .filter { it.size >= 3 && it[0] == "key" && it[1] != "usage" }
    .mapNotNull { f ->
      val key = if (f[1].startsWith("0x")) f[1].substring(2).toIntOrNull(16) else f[1].toIntOrNull()
      // Lines whose name is not in NAMES are dropped.
      val kc = NAMES[f[2]]
      if (key != null && kc != null) key to kc else null
    }
    .toMap()
}

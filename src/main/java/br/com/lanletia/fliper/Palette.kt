/*
 * Holds the app's fixed color constants, each parsed from a hex string when the object is first
 * used. It also maps system identifiers to a tint color, an upper-case label and a display name.
 */
package br.com.lanletia.fliper

import android.graphics.Color

/** Cores do app. */
object Palette {
  val BG = Color.parseColor("#05080f")
  val BG2 = Color.parseColor("#071320")
  val SURFACE = Color.parseColor("#0c1424")
  val RAISED = Color.parseColor("#13203a")
  val TEXT = Color.parseColor("#eef3ff")
  val MUTED = Color.parseColor("#9aa9c7")
  val FAINT = Color.parseColor("#66779a")
  val ACCENT = Color.parseColor("#3b7bff")
  val ACCENT_HI = Color.parseColor("#5b93ff")
  val CYAN = Color.parseColor("#2fb8c9")
  val GREEN = Color.parseColor("#4be37a")
  val VIOLET = Color.parseColor("#7b5cff")
  val AMBER = Color.parseColor("#f2b84b")
  val BRIGHT = Color.parseColor("#7cf0a0")
  val ON_ACCENT = Color.parseColor("#04101f")
  val RED = Color.parseColor("#ff6b7a")

  /**
   * Unknown identifiers get FAINT, and a26 and arcade both use AMBER.
   */
  fun systemTint(system: String): Int = when (system) {
    "nes" -> GREEN
    "snes" -> VIOLET
    "md" -> ACCENT
    "sms" -> CYAN
    "a26" -> AMBER
    "arcade" -> AMBER
    "ps1" -> RED
    else -> FAINT
  }

  /**
   * Known identifiers map to fixed labels, and any other identifier is shown upper-cased, for
   * example "gb" becomes "GB".
   */
  fun systemLabel(system: String): String = when (system) {
    "nes" -> "NES"
    "snes" -> "SUPER NINTENDO"
    "md" -> "MEGA DRIVE"
    "sms" -> "MASTER SYSTEM"
    "a26" -> "ATARI 2600"
    "arcade" -> "ARCADE"
    "ps1" -> "PLAYSTATION"
    else -> system.uppercase()
  }

  // Nome do console conhecido; senão, o código em maiúsculas.
  fun systemName(system: String): String = Consoles.of(system)?.name ?: system.uppercase()
}

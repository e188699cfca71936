package br.com.lanletia.fliper

/**
 * Um botão do controle, independentemente do controle que o enviou. Os ids são os do libretro
 * (`RETRO_DEVICE_ID_JOYPAD_*`), que é o que o núcleo espera.
 */
enum class PadButton(val libretroId: Int) {
  /**
   * Declaration order is not the id order; libretroId is the value the core receives.
   */
  SOUTH(0), WEST(1), SELECT(2), START(3),
  UP(4), DOWN(5), LEFT(6), RIGHT(7),
  EAST(8), NORTH(9), L1(10), R1(11), L2(12), R2(13), L3(14), R3(15),
  /** Abre o menu. Não tem *id* no libretro. */
  MENU(-1),
}

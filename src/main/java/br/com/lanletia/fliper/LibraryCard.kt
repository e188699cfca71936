package br.com.lanletia.fliper

/** Dimensões da card. */
object LibraryCard {
  /**
   * Card width and height, 232 × 310.
   */
  const val W = 232
  const val H = 310
}

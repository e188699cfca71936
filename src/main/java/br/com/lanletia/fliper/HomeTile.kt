package br.com.lanletia.fliper

/**
 * Dimensões dos cartões do Home; a altura dá a proporção 4:3.
 */
object HomeTile {
    /**
     * Keep H = W * 3 / 4 to hold 4:3; 288 * 3 / 4 = 216.
     */
    const val W = 288
    const val H = 216
}

/*
 * Declaration order acts as a priority, because CoverIndex keeps the lowest-ordinal kind for a
 * repeated id.
 */
package br.com.lanletia.fliper

enum class CoverKind(val label: String) {
    LICENSED("Arte oficial licenciada"),
    DEVELOPER("Arte do desenvolvedor"),
    ORIGINAL("Arte original Fliper"),
    BOXART("Capa do jogo · libretro-thumbnails (uso pessoal)"),
    GENERATED("Capa gerada pelo Fliper"),
}

package br.com.lanletia.fliper

/**
 * The scene a generated cover depicts. Deliberately a small closed set,
 * chosen from the genre string by [CoverScenes].
 */
enum class CoverScene {
    PLATFORM,
    SHOOTER,
    RACING,
    PUZZLE,
    RPG,
    FIGHTING,
    SPORTS,
    STRATEGY,
    /**
     * Fallback when no genre keyword matches or the genre is empty.
     */
    ACTION,
}

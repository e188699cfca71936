package br.com.lanletia.fliper

/** Paletas por console (cores ARGB); [of] cai no NES para sistemas sem tema próprio. */
object ConsoleThemes {

    /** Super Nintendo: cinza e roxo. */
    val SNES = ConsoleTheme(
        bgTop = 0xFF16131F.toInt(),
        bgBottom = 0xFF25203A.toInt(),
        accent = 0xFF9A8FE0.toInt(),
        accentSoft = 0xFFC9C7D3.toInt(),
        line = 0x22C9C7D3.toInt(),
        label = "16 bits · cinza e roxo",
    )

    /** Mega Drive: preto, grafite e vermelho. */
    val MD = ConsoleTheme(
        bgTop = 0xFF09090B.toInt(),
        bgBottom = 0xFF1C1C21.toInt(),
        accent = 0xFFE0262F.toInt(),
        accentSoft = 0xFF8E8E96.toInt(),
        line = 0x1FFFFFFF.toInt(),
        label = "16 bits · preto, grafite e vermelho",
    )

    /** Master System: preto e vermelho. */
    val SMS = ConsoleTheme(
        bgTop = 0xFF0B0909.toInt(),
        bgBottom = 0xFF201112.toInt(),
        accent = 0xFFD93A3A.toInt(),
        accentSoft = 0xFFB8B8B8.toInt(),
        line = 0x24D93A3A.toInt(),
        label = "8 bits · preto e vermelho",
    )

    /** NES: cinza-claro, grafite e vermelho. */
    val NES = ConsoleTheme(
        bgTop = 0xFF17181B.toInt(),
        bgBottom = 0xFF2B2C31.toInt(),
        accent = 0xFFC8262E.toInt(),
        accentSoft = 0xFFD2D2CE.toInt(),
        line = 0x1FD2D2CE.toInt(),
        label = "8 bits · cinza-claro, grafite e vermelho",
    )

    /** Fliperama: preto, roxo e âmbar. */
    val ARCADE = ConsoleTheme(
        bgTop = 0xFF0A0714.toInt(),
        bgBottom = 0xFF1E1030.toInt(),
        accent = 0xFFF2B84B.toInt(),
        accentSoft = 0xFFE0D6F0.toInt(),
        line = 0x22F2B84B.toInt(),
        label = "fliperama · preto, roxo e âmbar",
    )

    /** PlayStation: cinza-claro e grafite. */
    val PS1 = ConsoleTheme(
        bgTop = 0xFF101114.toInt(),
        bgBottom = 0xFF26282E.toInt(),
        accent = 0xFF8E9AAF.toInt(),
        accentSoft = 0xFFD0D2D6.toInt(),
        line = 0x1FD0D2D6.toInt(),
        label = "32 bits · cinza-claro e grafite",
    )

    /** Atari 2600: preto, madeira e laranja. */
    val A26 = ConsoleTheme(
        bgTop = 0xFF0C0907.toInt(),
        bgBottom = 0xFF2A1B10.toInt(),
        accent = 0xFFE07A2E.toInt(),
        accentSoft = 0xFFC9A27A.toInt(),
        line = 0x22E07A2E.toInt(),
        label = "8 bits · preto, madeira e laranja",
    )

    /**
     * Matching is exact and case-sensitive, so any other key, including "SNES", gets the NES
     * palette and never null. The colors above are 0xAARRGGBB. toInt keeps the bits, so opaque
     * values become negative Ints. A low line alpha such as 0x22 = 34/255 ≈ 13% keeps frames
     * faint.
     */
    fun of(system: String): ConsoleTheme = when (system) {
        "a26" -> A26
        "snes" -> SNES
        "md" -> MD
        "sms" -> SMS
        "arcade" -> ARCADE
        "ps1" -> PS1
        else -> NES
    }
}

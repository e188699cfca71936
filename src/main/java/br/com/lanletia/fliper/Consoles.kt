/*
 * Supplies a fixed catalogue of console descriptions, held in code so it needs no network, plus a
 * lookup by system key. ALL is built once, on first access to the object, and is the single source
 * that the lookup reads. A lookup walks the list in order and hands back the first entry whose
 * system key matches exactly. It returns null when nothing matches, so callers must handle an
 * unknown system.
 */
package br.com.lanletia.fliper

/**
 * Fichas dos consoles que o Fliper toca, fixas no código. Funcionam sem rede e ficam genéricas
 * de propósito: descrevem o console, não um jogo específico.
 */
object Consoles {

    /**
     * The seven system keys (snes, md, sms, nes, arcade, ps1, a26) are distinct. This matters
     * because the lookup stops at the first match, so a repeated key would hide every later entry.
     * List order is the order of entries. The arcade entry groups several boards, so it sets bits
     * to 0. Its release pairs name boards and a game instead of regions. The PlayStation and Atari
     * 2600 entries list three releases, not four.
     */
    val ALL = listOf(
        ConsoleInfo(
            system = "snes", name = "Super Nintendo", maker = "Nintendo", bits = 16,
            releases = listOf("Japão" to "1990", "EUA" to "1991", "Europa" to "1992", "Brasil" to "1993"),
            history = "Console de 16 bits da Nintendo, lançado no Japão como Super Famicom. " +
                "Chegou oficialmente ao Brasil em 1993, pela Playtronic. Ficou conhecido pelo som rico " +
                "e pelos efeitos de rotação e escala do Mode 7.",
        ),
        ConsoleInfo(
            system = "md", name = "Mega Drive", maker = "SEGA", bits = 16,
            releases = listOf("Japão" to "1988", "EUA" to "1989", "Europa" to "1990", "Brasil" to "1990"),
            history = "Console de 16 bits da SEGA, chamado Genesis na América do Norte. No Brasil foi " +
                "lançado em 1990 pela Tec Toy, que o manteve à venda por muitos anos. É a casa original " +
                "do Sonic.",
        ),
        ConsoleInfo(
            system = "sms", name = "Master System", maker = "SEGA", bits = 8,
            releases = listOf("Japão" to "1985", "EUA" to "1986", "Europa" to "1987", "Brasil" to "1989"),
            history = "Console de 8 bits da SEGA, versão internacional do Mark III japonês. No Brasil, a " +
                "Tec Toy lançou o aparelho em 1989 e fez dele um dos videogames mais populares do país, " +
                "com versões e jogos próprios.",
        ),
        ConsoleInfo(
            system = "nes", name = "NES", maker = "Nintendo", bits = 8,
            releases = listOf("Japão" to "1983", "EUA" to "1985", "Europa" to "1986", "Brasil" to "1993"),
            history = "Console de 8 bits da Nintendo, lançado no Japão como Famicom. Ajudou a reerguer o " +
                "mercado de videogames nos EUA a partir de 1985. A versão oficial chegou ao Brasil em 1993, " +
                "pela Playtronic.",
        ),
        ConsoleInfo(
            system = "arcade", name = "Arcade", maker = "Capcom · SNK · Midway", bits = 0,
            releases = listOf("CPS1" to "1988", "Neo Geo" to "1990", "Mortal Kombat" to "1992", "CPS2" to "1993"),
            history = "Os fliperamas das salas de jogos. Placas como a CPS1 e a CPS2 da Capcom, o Neo " +
                "Geo da SNK e as da Midway trouxeram Street Fighter, King of Fighters, Metal Slug e " +
                "Mortal Kombat. Os jogos de Neo Geo usam o arquivo de sistema neogeo.zip, que vem do " +
                "pendrive ou é baixado sozinho da nuvem do Fliper.",
        ),
        ConsoleInfo(
            system = "ps1", name = "PlayStation", maker = "Sony", bits = 32,
            releases = listOf("Japão" to "1994", "EUA" to "1995", "Europa" to "1995"),
            history = "Primeiro console da Sony, com jogos em CD e gráficos 3D. Vendeu mais de 100 " +
                "milhões de unidades; no Brasil circulou sobretudo por importação. Discos em CHD, PBP " +
                "ou ISO, um arquivo por disco.",
        ),
        ConsoleInfo(
            system = "a26", name = "Atari 2600", maker = "Atari", bits = 8,
            releases = listOf("EUA" to "1977", "Europa" to "1978", "Brasil" to "1983"),
            history = "O console que levou os videogames de cartucho para dentro de casa. No Brasil foi " +
                "fabricado pela Polyvox a partir de 1983 e virou sinônimo de videogame por uma geração " +
                "inteira.",
        ),
    )

    /**
     * Linear, case-sensitive equality on system. For example, of("md") returns the Mega Drive
     * entry, while of("MD") or of("genesis") return null.
     */
    fun of(system: String): ConsoleInfo? = ALL.firstOrNull { it.system == system }
}

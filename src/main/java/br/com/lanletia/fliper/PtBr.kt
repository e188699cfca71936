/*
 * Translates raw English catalog labels for genres, regions and languages into Portuguese display
 * text, and formats counted nouns. Each lookup falls back to the raw text when a label has no
 * entry, so new or unexpected values still display. Region and language strings may hold several
 * values; they are split, each part is translated, and the parts are rejoined with ", ". The
 * object holds no mutable state, so callers can use it from anywhere without any call order.
 */
package br.com.lanletia.fliper

/** Traduções para exibição em português. */
object PtBr {

    /** Gêneros. */
    val GENRES: Map<String, String> = mapOf(
        "Action" to "Ação",
        "Adult" to "Adulto",
        "Adventure" to "Aventura",
        "Beat'em Up" to "Briga de rua",
        "Board" to "Tabuleiro",
        "Card" to "Cartas",
        "Casual Game" to "Casual",
        "Compilation" to "Coletânea",
        "Educational" to "Educativo",
        "Fighting" to "Luta",
        "Gambling" to "Cassino",
        "Hunting and Fishing" to "Caça e pesca",
        "Lightgun Shooter" to "Tiro com pistola de luz",
        "Music / Dancing" to "Música e dança",
        "Pinball" to "Pinball",
        "Platform" to "Plataforma",
        "Puzzle" to "Quebra-cabeça",
        "Quiz" to "Perguntas e respostas",
        "Racing" to "Corrida",
        "Role-playing (RPG)" to "RPG",
        "Shoot'em Up" to "Tiro de nave",
        "Shooter" to "Tiro",
        "Simulation" to "Simulação",
        "Sports" to "Esportes",
        "Sports with Animals" to "Esportes com animais",
        "Strategy" to "Estratégia",
        "Thinking" to "Raciocínio",
        "Various" to "Variados",
    )

    /** Regiões — uma só ou múltiplas separadas por ", ". */
    val REGIONS: Map<String, String> = mapOf(
        "Argentina" to "Argentina",
        "Asia" to "Ásia",
        "Australia" to "Austrália",
        "Brazil" to "Brasil",
        "Canada" to "Canadá",
        "China" to "China",
        "Europe" to "Europa",
        "France" to "França",
        "Germany" to "Alemanha",
        "Greece" to "Grécia",
        "Hong Kong" to "Hong Kong",
        "India" to "Índia",
        "Italy" to "Itália",
        "Japan" to "Japão",
        "Korea" to "Coreia",
        "Latin America" to "América Latina",
        "Mexico" to "México",
        "Netherlands" to "Holanda",
        "Peru" to "Peru",
        "Portugal" to "Portugal",
        "Russia" to "Rússia",
        "Scandinavia" to "Escandinávia",
        "Spain" to "Espanha",
        "Sweden" to "Suécia",
        "Taiwan" to "Taiwan",
        "UK" to "Reino Unido",
        "United Kingdom" to "Reino Unido",
        "USA" to "EUA",
        "Unknown" to "Região desconhecida",
        "World" to "Mundial",
    )

    /** Idiomas — códigos de 2 letras, separados por vírgula. */
    val LANGUAGES: Map<String, String> = mapOf(
        "Ar" to "árabe",
        "Da" to "dinamarquês",
        "De" to "alemão",
        "El" to "grego",
        "En" to "inglês",
        "Es" to "espanhol",
        "Fi" to "finlandês",
        "Fr" to "francês",
        "Ge" to "idioma \"Ge\" (código não padronizado)",
        "It" to "italiano",
        "Ja" to "japonês",
        "Ko" to "coreano",
        "Nl" to "holandês",
        "No" to "norueguês",
        "Pl" to "polonês",
        "Pt" to "português",
        "Ru" to "russo",
        "Sv" to "sueco",
        "Yi" to "iídiche",
        "Zh" to "chinês",
    )

    /**
     * The whole string is one lookup key and is never split, so "Beat'em Up" becomes "Briga de
     * rua" while "Action, Adventure" comes back unchanged unless that exact text is a key.
     */
    fun genre(raw: String): String = GENRES[raw] ?: raw

    /** Uma região sozinha traduz; "A, B" quebra e traduz cada parte (omitindo partes vazias; o que não tem tradução fica como está). */
    fun regions(raw: String): String = raw.split(", ").filter { it.isNotEmpty() }.joinToString(", ") { REGIONS[it] ?: it }

    /**
     * Splits on a bare comma and does not trim, so "En,Fr" gives "inglês, francês" but a part like
     * " Fr" misses its key and passes through. Lookup is case-sensitive, so "en" stays "en". An
     * empty input splits into one empty part, which is filtered out, giving "". The rejoined
     * result always uses ", ", even when the input had none.
     */
    fun languages(raw: String): String = raw.split(',').filter { it.isNotEmpty() }.joinToString(", ") { LANGUAGES[it] ?: it }

    /** Número seguido do singular quando n == 1, senão do plural: nunca "1 Jogos". */
    fun count(n: Int, singular: String, plural: String): String {
        // Separador de milhar do locale padrão, com vírgula trocada por ponto: "6.986 jogos".
        val number = String.format("%,d", n).replace(',', '.')
        // Only exactly 1 takes the singular: count(0, "jogo", "jogos") gives "0 jogos", and -1
        // also takes the plural, giving "-1 jogos".
        return "$number " + if (n == 1) singular else plural
    }
}

package br.com.lanletia.fliper

/*
 * CURADORIA EDITORIAL -- fatos do jogo, nao tecnicos.
 *
 * Apenas fato verificavel, com a fonte citada. Onde esta vazio, NAO ha razao
 * na tela -- a ficha mostra menos.
 */
object Curation {

    /** Fonte das correções em [GENRE_FIX]. */
    const val GENRE_FIX_SOURCE =
        "Wikipedia (gênero no quadro de informações de cada jogo), consulta em 22/10/2026"

    /** Fonte das listas em [SALES]. */
    const val SALES_SOURCE =
        "Wikipedia — listas de jogos mais vendidos de SNES, Mega Drive e NES (consulta em 22/10/2026). " +
            "Critério das listas: vendas ou remessas confirmadas de pelo menos 1 milhão de cópias. " +
            "Master System não tem lista equivalente."

    /**
     * Escolhas do DONO por console, itens em PRIORIDADE: a posição na lista vale
     * mais no ranking de clássicos do que qualquer posição em [SALES].
     */
    val OWNER: Map<String, List<String>> = mapOf(
        "md" to listOf(
            "md-sonic-the-hedgehog",
            "md-sonic-the-hedgehog-2",
            "md-sonic-the-hedgehog-3",
            "md-streets-of-rage",
            "md-golden-axe",
            "md-altered-beast",
            "md-the-revenge-of-shinobi",
            "md-mortal-kombat",
        ),
        "snes" to listOf(
            "snes-super-mario-world",
            "snes-donkey-kong-country",
            "snes-donkey-kong-country-2-diddy-s-kong-quest",
            "snes-super-bomberman-3",
            "snes-top-gear",
            "snes-super-metroid",
            "snes-the-legend-of-zelda-a-link-to-the-past",
            "snes-super-mario-kart",
        ),
        "sms" to listOf(
            "sms-alex-kidd-in-miracle-world",
            "sms-sonic-the-hedgehog",
            "sms-wonder-boy",
            "sms-phantasy-star",
        ),
        "nes" to emptyList(), // sem escolhas registradas
    )

    /** Mais vendidos por console, segundo [SALES_SOURCE]. */
    val SALES: Map<String, List<String>> = mapOf(
        "snes" to listOf(
            "snes-super-mario-world",
            "snes-super-mario-all-stars",
            "snes-donkey-kong-country",
            "snes-super-mario-kart",
            "snes-street-fighter-ii",
            "snes-donkey-kong-country-2-diddy-s-kong-quest",
            "snes-the-legend-of-zelda-a-link-to-the-past",
            "snes-super-mario-world-2-yoshi-s-island",
            "snes-street-fighter-ii-turbo",
            "snes-star-fox",
            "snes-donkey-kong-country-3-dixie-kong-s-double-trouble",
            "snes-final-fantasy-iii",
            "snes-killer-instinct",
            "snes-f-zero",
            "snes-chrono-trigger",
            "snes-mario-paint",
            "snes-super-mario-rpg",
        ),
        "md" to listOf(
            "md-sonic-the-hedgehog",
            "md-sonic-the-hedgehog-2",
            "md-sonic-the-hedgehog-3",
            "md-sonic-knuckles",
            "md-mortal-kombat",
            "md-aladdin",
            "md-nhl-94",
            "md-jurassic-park",
            "md-nba-jam",
            "md-mortal-kombat-ii",
            "md-street-fighter-ii-special-champion-edition",
            "md-eternal-champions",
            "md-fifa-soccer-95",
            "md-altered-beast",
            "md-mortal-kombat-3",
            "md-streets-of-rage",
        ),
        "nes" to listOf(
            "nes-super-mario-bros",
            "nes-duck-hunt",
            "nes-super-mario-bros-3",
            "nes-tetris",
            "nes-super-mario-bros-2",
            "nes-the-legend-of-zelda",
            "nes-dr-mario",
            "nes-zelda-ii-the-adventure-of-link",
            "nes-excitebike",
            "nes-teenage-mutant-ninja-turtles",
            "nes-kung-fu",
            "nes-mike-tyson-s-punch-out",
            "nes-punch-out",
            "nes-metroid",
        ),
        "sms" to emptyList(), // a Wikipedia não tem lista de vendas -- entra vazio
    )

    /**
     * CORREÇÕES DE GÊNERO conforme [GENRE_FIX_SOURCE]; vencem o gênero do catálogo.
     * Chave = `LibraryItem.id`.
     */
    val GENRE_FIX: Map<String, String> = mapOf(
        "md-sonic-the-hedgehog" to "Platform",
        "md-sonic-the-hedgehog-2" to "Platform",
        "md-sonic-the-hedgehog-3" to "Platform",
        "md-sonic-knuckles" to "Platform",
        "sms-sonic-the-hedgehog" to "Platform",
        "sms-alex-kidd-in-miracle-world" to "Platform",
        "sms-phantasy-star" to "Role-playing (RPG)",
        "md-mortal-kombat" to "Fighting",
        "md-mortal-kombat-ii" to "Fighting",
        "md-mortal-kombat-3" to "Fighting",
        "md-eternal-champions" to "Fighting",
        "snes-killer-instinct" to "Fighting",
        "md-golden-axe" to "Beat'em Up",
        "md-aladdin" to "Platform",
        "snes-super-mario-all-stars" to "Platform",
        "snes-the-legend-of-zelda-a-link-to-the-past" to "Adventure",
        "nes-zelda-ii-the-adventure-of-link" to "Role-playing (RPG)",
        "nes-the-legend-of-zelda" to "Adventure",
        "md-the-revenge-of-shinobi" to "Platform",
        "snes-super-bomberman-3" to "Action",
    )

    /** Posição de cada clássico: escolhas do dono primeiro, depois vendas (+100). */
    private val classicRank: Map<String, Int> = buildMap {
        // The first put wins, so an id in both lists keeps its owner position. Owner positions
        // restart at 0 for each console, so the first pick of every console shares rank 0.
        OWNER.forEach { (_, ids) -> ids.forEachIndexed { i, id -> putIfAbsent(id, i) } }
        // The +100 offset puts every sales rank behind every owner rank while each owner list has
        // fewer than 100 items. For example, snes-super-mario-all-stars is at sales index 1 and
        // gets rank 101.
        SALES.forEach { (_, ids) -> ids.forEachIndexed { i, id -> putIfAbsent(id, i + 100) } }
    }

    /** Tabela FECHADA de gênero canônico para família de filtro. */
    private val CATEGORY_OF: Map<String, Category> = mapOf(
        "Platform" to Category.PLATFORM,
        "Adventure" to Category.ADVENTURE,
        "Racing" to Category.RACING,
        "Fighting" to Category.FIGHTING,
        "Action" to Category.ACTION,
        "Beat'em Up" to Category.ACTION,
        "Shooter" to Category.ACTION,
        "Shoot'em Up" to Category.ACTION,
        "Lightgun Shooter" to Category.ACTION,
        "Role-playing (RPG)" to Category.RPG,
        "Strategy" to Category.STRATEGY,
        "Simulation" to Category.STRATEGY,
        "Sports" to Category.SPORTS,
        "Sports with Animals" to Category.SPORTS,
        "Hunting and Fishing" to Category.SPORTS,
        "Puzzle" to Category.PUZZLE,
        "Thinking" to Category.PUZZLE,
        "Educational" to Category.KIDS,
    )

    /**
     * IDIOMA VERIFICADO no próprio jogo, por `LibraryItem.id`. Em [languageLabel]
     * vence a declaração da No-Intro.
     *
     * VAZIO = toda ficha é rotulada pelo que a No-Intro declara, marcada como não
     * verificada.
     */
    val VERIFIED_LANGUAGE: Map<String, GameLanguage> = emptyMap()

    /** Está em [OWNER] ou [SALES]? */
    fun isClassic(id: String): Boolean = id in classicRank

    /** Está numa escolha do DONO? */
    fun isOwnerPick(id: String): Boolean = OWNER.values.any { id in it }

    /**
     * Ids dos clássicos sem repetição. Sem console: todas as escolhas do dono e
     * depois as listas de vendas intercaladas; com console: as duas listas dele.
     */
    fun classics(system: String? = null): List<String> {
        // Without a console, every owner pick comes first, in map order. The sales lists follow in
        // rotation: snes first, then md, nes and so on. The empty sms list adds nothing.
        val list = if (system == null) {
            OWNER.values.flatten() + interleave(SALES.values.toList())
        } else {
            // An unknown console code yields an empty list instead of failing.
            OWNER[system].orEmpty() + SALES[system].orEmpty()
        }
        // distinct keeps the first occurrence, so an id that is both an owner pick and a best
        // seller keeps its owner position.
        return list.distinct()
    }

    /** Um item de cada lista por vez, até esgotar a mais longa. */
    private fun interleave(lists: List<List<String>>): List<String> {
        val out = ArrayList<String>()
        var i = 0
        // The loop stops once i passes the longest list. An empty input, or only empty lists,
        // returns an empty result.
        while (lists.any { i < it.size }) {
            for (list in lists) {
                // Shorter lists that have run out are skipped in later rounds.
                list.getOrNull(i)?.let { out.add(it) }
            }
            i++
        }
        return out
    }

    /** ROM de teste (240p test suite e afins), não um jogo. */
    fun isTestTool(item: LibraryItem): Boolean {
        val cloud = item.cloud
        // Either the cloud flag or a normalized genre prefix is enough. The title check below
        // still runs when there is no cloud data.
        if (cloud != null &&
            (cloud.testTool || Catalog.normalize(cloud.genre).startsWith("ferramenta de teste"))
        ) return true
        return "240p test" in Catalog.normalize(item.title)
    }

    /** Tem ficha de catálogo ou capa na nuvem. */
    fun isKnown(item: LibraryItem): Boolean = item.catalog != null || item.cloud?.coverKey != null

    /**
     * Frase da ficha dizendo de onde veio o destaque: quem decidiu, ou a lista de
     * vendas da Wikipedia. SEM RAZÃO NÃO HÁ FRASE.
     */
    fun reason(item: LibraryItem): String? {
        val name = Consoles.of(item.system)?.name ?: item.system
        // Owner picks from any console count here, and they take precedence over the sales phrase.
        if (isOwnerPick(item.id)) return "Escolhido por você para o Fliper"
        // Only the sales list for the item's own console is checked. The console name falls back
        // to the raw system code.
        if (item.id in SALES[item.system].orEmpty()) return "Entre os mais vendidos do $name (Wikipedia)"

        return null
    }

    /** Gênero canônico em inglês: correção curada primeiro; senão o gênero do catálogo. */
    fun rawGenre(item: LibraryItem): String = GENRE_FIX[item.id] ?: item.catalog?.genre.orEmpty()

    /** Gênero em português, como chega na ficha; sem tradução, o gênero da nuvem. */
    fun genreLabel(item: LibraryItem): String {
        val raw = rawGenre(item)
        // An empty genre, or one with no translation, falls back to the cloud genre. The result
        // can be an empty string.
        if (raw.isNotEmpty()) PtBr.genre(raw)?.let { return it }
        return item.cloud?.genre.orEmpty()
    }

    /** Família de gênero para FILTRO; gênero fora da tabela fica sem família. */
    fun category(item: LibraryItem): Category? = CATEGORY_OF[rawGenre(item)]

    /** Jogadores MÁXIMOS informados pela No-Intro. */
    fun players(item: LibraryItem): Int? = item.catalog?.players?.toIntOrNull()

    /** "até 2 jogadores", "1 jogador"; sem número, null. */
    fun playersLabel(item: LibraryItem): String? = when (val n = players(item)) {
        null -> null
        1 -> "1 jogador"
        else -> "até $n jogadores"
    }

    /**
     * Idioma declarado. Ordem: ROM principal em Pt (do Brasil antes) > tradução fã
     * em português > idiomas das variantes principais.
     */
    fun language(item: LibraryItem): GameLanguage {
        val v = item.catalog ?: return GameLanguage.UNKNOWN

        // Only main variants whose languages include Pt count here. A Brazil region among them
        // gives PT_BR ahead of plain PT.
        val variantesEmPt = v.variants
            .filter { it.kind in MAIN_KINDS && "Pt" in langs(it) }
        if (variantesEmPt.any { "Brazil" in it.region }) return GameLanguage.PT_BR
        if (variantesEmPt.isNotEmpty()) return GameLanguage.PT

        // Fan translations count only when no main Portuguese ROM exists. They are recognized by
        // the T-Pt, T-Por or T-Br flag prefixes.
        if (v.variants.any {
                it.kind == "traducao" && it.flags.any { f ->
                    f.startsWith("T-Pt") || f.startsWith("T-Por") || f.startsWith("T-Br")
                }
            }
        ) return GameLanguage.PT_FAN

        // This is the union over all main variants, so one English variant is enough to give EN
        // even when others are Japanese.
        val langs = v.variants.filter { it.kind in MAIN_KINDS }.flatMap { langs(it) }.toSet()

        // EN prevalece sobre JA.
        return when {
            "En" in langs -> GameLanguage.EN
            "Ja" in langs -> GameLanguage.JA
            langs.isNotEmpty() -> GameLanguage.OTHER
            else -> GameLanguage.UNKNOWN
        }
    }

    /** Códigos de idioma de uma variante: a tag da No-Intro, ou a região que a deriva. */
    private fun langs(v: CatalogVariant): List<String> {
        // An empty tag splits to a single "" that the filter drops, which sends the lookup to the
        // region. For example, "En,Fr" becomes [En, Fr].
        val tag = v.languages.split(',').filter { it.isNotEmpty() }
        if (tag.isNotEmpty()) return tag
        val r = v.region.split(", ")
        return when {
            // Only a single-region Brazil or Japan implies a language. "Japan, Brazil" matches
            // neither rule and gets no languages, because it has no English-speaking region.
            r.size == 1 && r[0] == "Brazil" -> listOf("Pt")
            r.size == 1 && r[0] == "Japan" -> listOf("Ja")
            r.any { it == "USA" || it == "Europe" || it == "World" || it == "United Kingdom" || it == "Australia" } -> listOf("En")
            else -> emptyList()
        }
    }

    /** Rótulo da ficha: separa o que foi MEDIDO do que foi TRANSCRITO do documento. */
    fun languageLabel(item: LibraryItem): String {
        // A verified entry wins over any catalog declaration.
        VERIFIED_LANGUAGE[item.id]?.let { return "${it.label} · verificado no jogo" }
        val lang = language(item)
        // With no catalog, or with UNKNOWN, the bare label is used without the No-Intro note.
        if (item.catalog != null && lang != GameLanguage.UNKNOWN) {
            return "${lang.label} · informado pela No-Intro, não verificado no jogo"
        }
        return lang.label
    }

    /**
     * Pontuação de relevância: ação disponível, posição de clássico, favorito e
     * riqueza da ficha de catálogo.
     */
    fun score(item: LibraryItem): Int {
        // IMPORT adds nothing, so an importable item ranks only by its classic, favorite and
        // catalog bonuses.
        var s = when (item.action) {
            TitleAction.PLAY -> 100_000
            TitleAction.DOWNLOAD -> 90_000
            TitleAction.OFFLINE -> 80_000
            TitleAction.IMPORT -> 0
        }
        // Rank 0 adds 50,000 and rank 101 adds 48,990. Because this bonus is larger than the
        // 10,000 gap between actions, a classic that can only be downloaded outranks a non-classic
        // that can be played.
        classicRank[item.id]?.let { s += 50_000 - it * 10 }
        if (item.favorite) s += 20_000
        item.catalog?.let { v ->
            if (v.variants.any { it.kind == "oficial" }) s += 1_000
            // Each listed region adds 100, so a title with 3 regions gains 300.
            s += v.regions.size * 100
            if (v.hasCoreMetadata) s += 50
        }
        return s
    }

    /** Catálogo por pontuação, maior primeiro; empate ordenado por searchKey. */
    fun byRelevance(items: List<LibraryItem>): List<LibraryItem> =
        items.asSequence()
            .map { it to score(it) }
            .sortedWith(compareByDescending<Pair<LibraryItem, Int>> { it.second }.thenBy { it.first.searchKey })
            .map { it.first }
            .toList()

    val STARTER_CATEGORIES: Set<Category> = setOf(Category.PLATFORM, Category.RACING, Category.PUZZLE)

    /** Alguma variante é do Brasil ou declara Pt. */
    private fun mayBePortuguese(item: LibraryItem) =
        item.catalog?.variants?.any { "Brazil" in it.region || "Pt" in it.languages } == true

    /** Destaque: tem arquivos, é gratuito autorizado, favorito, clássico ou em português. */
    fun featured(item: LibraryItem): Boolean = item.files.isNotEmpty() ||
        item.freeAuthorized ||
        item.favorite ||
        isClassic(item.id) ||
        (mayBePortuguese(item) && language(item).portuguese)
}

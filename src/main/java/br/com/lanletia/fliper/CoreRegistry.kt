package br.com.lanletia.fliper

/**
 * Registro dos núcleos bundlados: para cada sistema, o `.so`, as extensões que abre, o tamanho
 * máximo de ROM e as extensões de pasta.
 */
object CoreRegistry {

    val FCEUMM = CoreSpec("nes", CoreInfo("fceumm", "ac0d00a"),
        "libfceumm_libretro_android.so", setOf("nes"), 8L * 1024 * 1024)

    val SNES9X = CoreSpec("snes", CoreInfo("snes9x", "1_63"),
        "libsnes9x_libretro_android.so", setOf("sfc", "smc", "swc", "fig", "mgd"), 12L * 1024 * 1024)

    // genesis_plus_gx atende MD e SMS: o mesmo core e o mesmo .so para os dois sistemas.
    private val GPGX = CoreInfo("genesis_plus_gx", "aa74d79")
    val GPGX_MD = CoreSpec("md", GPGX, "libgenesis_plus_gx_libretro_android.so",
        setOf("md", "gen", "smd", "bin"), 8L * 1024 * 1024)
    val GPGX_SMS = CoreSpec("sms", GPGX, "libgenesis_plus_gx_libretro_android.so",
        setOf("sms"), 4L * 1024 * 1024)

    val STELLA = CoreSpec("a26", CoreInfo("stella", "7_0c"),
        "libstella_libretro_android.so", setOf("a26"), 512L * 1024)

    // FBNeo abre ROM zip/7z direto; keepName: o zip mantém seu nome.
    val FBNEO = CoreSpec("arcade", CoreInfo("fbneo", "2b0c1c0"),
        "libfbneo_libretro_android.so", setOf("zip", "7z"), 256L * 1024 * 1024, keepName = true)

    // PlayStation 1. ROM = disco: iso/chd/pbp, ou BIN em pasta (folderExtensions).
    val PCSX = CoreSpec("ps1", CoreInfo("pcsx_rearmed", "c881679"),
        "libpcsx_rearmed_libretro_android.so", setOf("chd", "pbp", "iso"),
        1024L * 1024 * 1024,
        folderExtensions = setOf("bin"),
    )

    /**
     * Order matters: a file with no recognized folder goes to the first core here that lists its
     * extension. A loose `.bin` therefore opens in GPGX_MD, because PCSX accepts `bin` only from a
     * folder.
     */
    val ALL: List<CoreSpec> = listOf(FCEUMM, SNES9X, GPGX_MD, GPGX_SMS, STELLA, FBNEO, PCSX)

    /** Todas as extensões aceitas (arquivo solto ou de pasta). */
    val EXTENSIONS: Set<String> = ALL.flatMapTo(mutableSetOf()) { it.extensions + it.folderExtensions }

    /** Pasta (nome normalizado) → sistema. */
    val FOLDERS: Map<String, String> = buildMap {
        // Each system id maps to itself, so a folder named "nes" or "ps1" resolves directly. Keys
        // must already be lowercase with no spaces, `_` or `-`, because only the folder name gets
        // normalized.
        for (core in ALL) put(core.system, core.system)
        for (n in listOf("famicom", "nintendo")) put(n, "nes")
        for (n in listOf("supernintendo", "superfamicom", "sfc")) put(n, "snes")
        for (n in listOf("megadrive", "genesis")) put(n, "md")
        for (n in listOf("mastersystem")) put(n, "sms")
        for (n in listOf("atari", "a2600", "atari2600", "2600")) put(n, "a26")
        for (n in listOf("fbneo", "fba", "finalburn", "mame", "capcom", "cps1", "cps2", "cps3",
            "neogeo", "mortalkombat", "midway")) put(n, "arcade")
        for (n in listOf("psx", "playstation", "playstation1", "psone")) put(n, "ps1")
    }

    /** Pasta-ROM → sistema (normaliza maiúsculas, espaços, `_` e `-`). Desconhecida → null. */
    fun systemForFolder(folder: String?): String? {
        if (folder == null) return null
        // For example, "Mega Drive" becomes "megadrive" and maps to md, and "Super_Nintendo"
        // becomes "supernintendo" and maps to snes.
        val key = folder.lowercase().replace(Regex("[\\s_-]"), "")
        return FOLDERS[key]
    }

    /**
     * System ids are unique in ALL, so at most one spec matches.
     */
    fun forSystem(system: String): CoreSpec? = ALL.firstOrNull { it.system == system }

    /**
     * Opções de core do sistema; em x86 o PCSX roda sem o recompilador dinâmico.
     */
    fun options(spec: CoreSpec, abi: String): Map<String, String> =
        spec.options + if (spec == PCSX && abi.startsWith("x86")) mapOf("pcsx_rearmed_drc" to "disabled") else emptyMap()

    /**
     * `(nome.ext, pasta opcional)` → qual core abre, ou null. Com pasta reconhecida, só serve o
     * core do sistema da pasta, e só se ele abrir a extensão (inclusive as de pasta). Sem pasta
     * reconhecida, vence o primeiro core que declara a extensão. [name] pode ser o caminho
     * inteiro — só a extensão final importa.
     */
    fun forFile(name: String, folder: String? = null): CoreSpec? {
        // Only the text after the last dot counts: "Game.Tar.GZ" gives "gz". A name without a dot
        // gives "", which no core lists, so the result is null.
        val ext = name.substringAfterLast('.', "").lowercase()
        // Sem pasta: a EXTENSÃO é autoridade
        val sys = systemForFolder(folder)
            ?: return ALL.firstOrNull { ext in it.extensions }
        // Com pasta: o core do sistema da pasta, se ele abrir a extensão; senão null.
        return ALL.firstOrNull { it.system == sys && it.opens(ext) }
    }
}

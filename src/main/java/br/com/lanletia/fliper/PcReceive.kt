package br.com.lanletia.fliper

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Random

/**
 * Regras de classificação dos arquivos recebidos do PC, em Kotlin puro (JVM):
 * nome sanitizado, só tipo conhecido entra, limites de tamanho e guarda de
 * espaço antes de gravar.
 */
object PcReceive {
    const val PORT = 8686
    const val PIN_DIGITS = 6
    const val MIN_BYTES = 16L
    const val BIOS_MAX = 64L * 1024 * 1024
    const val NAME_MAX = 120
    const val MAX_PIN_FAILURES = 10

    sealed class Decision {
        abstract val name: String
        /** Jogo válido e o core que o abre. */
        data class Game(override val name: String, val spec: CoreSpec) : Decision()
        /** Arquivo de BIOS e o nome de destino. */
        data class BiosFile(override val name: String, val target: String) : Decision()
        /** Extensão de múltiplos sistemas, sem pasta identificável nem escolha: perguntar. */
        data class Ask(override val name: String, val options: List<String>) : Decision() {
            override fun toString() = "$name, options=$options)"
        }
        /** Rejeição com motivo curto. */
        data class Ignore(override val name: String, val why: Why, val reason: String) : Decision()
    }

    enum class Why(val label: String) {
        FORMAT("formato não suportado"),
        HIDDEN("arquivo oculto"),
        NAME("nome inválido"),
        SIZE("tamanho fora do limite"),
        CONSOLE("console não abre esse formato"),
        SPACE(""),
        CONFLICT("já existe outro arquivo com o mesmo nome"),
        ERROR("falha no envio"),
    }

    /** PIN de [PIN_DIGITS] dígitos aleatórios. */
    fun newPin(random: Random = SecureRandom()): String =
        (1..PIN_DIGITS).map { random.nextInt(10) }.joinToString("")

    /** Comparação em tempo constante (evita vazar o PIN por timing). */
    fun pinMatches(expected: String, given: String?): Boolean {
        if (given == null) return false
        return MessageDigest.isEqual(
            expected.toByteArray(Charsets.UTF_8),
            given.trim().toByteArray(Charsets.UTF_8),
        )
    }

    /** Nome do console do sistema, ou o próprio sistema se não houver um. */
    fun consoleName(system: String): String =
        Consoles.ALL.firstOrNull { it.system == system }?.name ?: system

    /**
     * Fica só com o último segmento do caminho: não vazio, sem nada oculto
     * (pontos iniciais) e dentro do limite de nomes. `null` quando não sobra
     * um nome utilizável.
     */
    fun sanitizeName(raw: String): String? {
        val base = raw.replace('\\', '/').substringAfterLast('/')
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim().trimEnd(*charArrayOf())
        if (base.isEmpty() || base.startsWith(".")) return null
        if (base.length <= NAME_MAX) return base
        val ext = base.substringAfterLast('.', "")
        if (ext.isEmpty() || ext.length > 8) return base.take(NAME_MAX)
        return base.take(NAME_MAX - 1 - ext.length).trimEnd() + "." + ext
    }

    /** Sistema indicado pelas pastas do caminho relativo, da mais interna para fora; `null` se nenhuma indicar. */
    fun folderSystem(relativePath: String?): String? {
        if (relativePath == null) return null
        val segments = relativePath.replace('\\', '/').split(*charArrayOf()).dropLast(1)
        for (segment in segments.asReversed()) {
            CoreRegistry.systemForFolder(segment)?.let { return it }
        }
        return null
    }

    /** Extensões que sozinhas não definem o console: sem pasta nem escolha, pergunta-se. */
    val AMBIGUOUS: Set<String> = CoreRegistry.ALL
        .flatMap { it.folderExtensions }.toSet() + "zip" + ""

    /**
     * Só BIOS ou jogo de formato conhecido passam; o resto é rejeitado com
     * motivo. O console escolhido vale antes da pasta; sem nenhum dos dois,
     * extensão ambígua vira pergunta.
     */
    fun classify(rawName: String, relativePath: String?, size: Long, chosen: String?): Decision {
        // Último segmento do nome, para detectar arquivo oculto.
        val name = rawName.replace('\\', '/').substringAfterLast('/').take(NAME_MAX)
        if (name.startsWith(".")) return Decision.Ignore(name, Why.HIDDEN, "arquivo oculto (sobra do sistema)")
        val clean = sanitizeName(rawName)
            ?: return Decision.Ignore(name.ifBlank { "" }, Why.NAME, "nome de arquivo inválido")
        // BIOS reconhecida pelo nome vai para o destino dela.
        Bios.target(clean)?.let { target ->
            if (size !in MIN_BYTES..BIOS_MAX)
                return Decision.Ignore(clean, Why.SIZE, "tamanho estranho para um arquivo de sistema")
            return Decision.BiosFile(clean, target)
        }
        val ext = clean.substringAfterLast('.', "").lowercase()
        if ("." !in clean || ext !in CoreRegistry.EXTENSIONS)
            return Decision.Ignore(clean, Why.FORMAT, if ("." !in clean) "arquivo sem extensão" else "formato .$ext não suportado")
        val folder = folderSystem(relativePath)
        val spec = if (!chosen.isNullOrBlank()) {
            // O console escolhido vale, desde que abra o formato.
            CoreRegistry.forSystem(chosen)?.takeIf { it.opens(ext) }
                ?: return Decision.Ignore(clean, Why.CONSOLE, "o console escolhido não abre arquivos .$ext")
        } else if (folder != null) {
            // Sem escolha, vale o sistema da pasta, desde que abra o formato.
            CoreRegistry.ALL.firstOrNull { it.system == folder && it.opens(ext) }
                ?: return Decision.Ignore(clean, Why.CONSOLE, consoleName(folder) + " não abre arquivos .$ext")
        } else if (ext in AMBIGUOUS) {
            val options = CoreRegistry.ALL.filter { it.opens(ext) }.map { it.system }
            return Decision.Ask(clean, options)
        } else {
            CoreRegistry.forFile(clean)
                ?: return Decision.Ignore(clean, Why.FORMAT, "formato .$ext não suportado")
        }
        if (size < MIN_BYTES) return Decision.Ignore(clean, Why.SIZE, "arquivo vazio ou pequeno demais")
        if (size > spec.maxRomBytes)
            return Decision.Ignore(clean, Why.SIZE, "grande demais para ${consoleName(spec.system)} (máximo ${StoragePolicy.format(spec.maxRomBytes)})")
        return Decision.Game(clean, spec)
    }

    /** Nome alternativo sem sobrescrever nada: "Mario.md" → "Mario (2).md". */
    fun alternativeName(name: String, n: Int): String {
        val dot = name.lastIndexOf('.')
        return if (dot > 0) "${name.substring(0, dot)} ($n)${name.substring(dot)}"
        else "$name ($n)"
    }

    /**
     * `null` se cabe; senão, a mensagem do porquê não cabe. A mensagem não
     * inclui o nome do arquivo.
     */
    fun spaceMessage(size: Long, free: Long?, usb: Boolean): String? {
        if (StoragePolicy.hasSpaceFor(free, size)) return null
        val left = StoragePolicy.format(maxOf(0L, (free ?: 0L) - StoragePolicy.SAFETY_MARGIN))
        return if (usb) "não cabe no pendrive (${StoragePolicy.format(size)}; livres $left)"
            else "não cabe no aparelho (${StoragePolicy.format(size)}; livres para jogos $left). " +
                "Conecte um pendrive ou apague jogos em Opções → Armazenamento"
    }
}

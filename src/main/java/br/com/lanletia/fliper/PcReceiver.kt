package br.com.lanletia.fliper

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * Grava, na pasta do console resolvido, o que chegou do PC.
 *
 * A política vive em [PcReceive]: é ela quem diz o que fazer com cada arquivo
 * (importar como jogo, gravar como BIOS, pedir para o usuário escolher o console,
 * ignorar). Aqui só se executa: conferir o espaço, gravar num parcial, comparar
 * com o que já existe e só então dar o nome final.
 */
class PcReceiver(
    private val target: () -> ReceiveTarget,
    private val biosStorage: GameStorage,
) {
    /** O destino de jogos vigente neste momento. */
    fun currentTarget(): ReceiveTarget = target()

    /** O que o usuário é avisado de volta. */
    sealed class Outcome {
        /** Gravado na pasta do console. [path] aponta para o arquivo criado, [usb] diz se mora no cartão. */
        data class Saved(
            val name: String,
            val system: String,
            val path: String,
            val usb: Boolean,
        ) : Outcome()
        /** O arquivo já estava lá, igualzinho — nada foi regravado. */
        data class Same(val name: String, val system: String) : Outcome()
        /** Ficou de fora, e com o porquê. */
        data class Refused(val name: String, val why: PcReceive.Why, val reason: String) : Outcome()
    }

    /**
     * Mensagem de falta de espaço para gravar [size] bytes, ou null se cabe (ou se
     * a decisão não grava nada).
     */
    fun spaceProblem(d: PcReceive.Decision, size: Long): String? = when (d) {
        is PcReceive.Decision.Game -> target().let { PcReceive.spaceMessage(size, it.storage.freeBytes(), it.usb) }
        is PcReceive.Decision.BiosFile -> PcReceive.spaceMessage(size, biosStorage.freeBytes(), false)
        else -> null
    }

    /**
     * Grava o payload. Decisões que não gravam e falta de espaço viram
     * [Outcome.Refused]; uma falha de gravação apaga o parcial e é relançada.
     */
    fun receive(d: PcReceive.Decision, size: Long, input: InputStream, progress: (Long) -> Unit = {}): Outcome {
        // Ask and Ignore return before anything is created or written.
        val dest = when (d) {
            is PcReceive.Decision.Game -> target().let { Dest(it.storage, UsbLayout.gamesDir(d.spec.system), it.usb, d.spec.system, d.spec.keepName) }
            is PcReceive.Decision.BiosFile -> Dest(biosStorage, d.target.substringBeforeLast('/', ""), false, "bios", true)
            is PcReceive.Decision.Ask -> return Outcome.Refused(d.name, PcReceive.Why.CONSOLE, "escolha o console deste arquivo")
            is PcReceive.Decision.Ignore -> return Outcome.Refused(d.name, d.why, d.reason)
        }
        val (storage, dir, usb, system, keepName) = dest
        // Space is checked before the folder or partial file exists, so a refusal leaves nothing
        // behind.
        spaceProblem(d, size)?.let { return Outcome.Refused(d.name, PcReceive.Why.SPACE, it) }

        // An empty dir means the storage root, e.g. a BIOS target with no '/'.
        if (dir.isNotEmpty()) storage.mkdirs(dir)
        val part = relativePath(dir, UsbLayout.partName(d.name))
        // The content goes to a partial name first, so the final name only ever holds a complete
        // file.
        storage.delete(part) // um parcial velho não entra no lance
        val hash = try {
            val out = storage.openWrite(part, false) ?: throw IOException("O destino não aceita gravação")
            val copiedHash = out.use { copyExactly(input, it, size, progress) }
            // conferência de que gravou TUDO: o tamanho em disco bate com o enviado
            val written = storage.size(part)
            check(written == size) { "Tamanho gravado diferente do enviado" }
            copiedHash
        } catch (e: Exception) {
            runCatching { storage.delete(part) }
            throw e
        }

        // Com o conteúdo inteiro em disco, procura um nome livre ou um arquivo igual.
        var name = d.name
        // Attempt 1 is the name as sent. Alternatives start at 2, so at most 98 are tried.
        var attempt = 1
        while (true) {
            val existing = storage.size(relativePath(dir, name))
            if (existing == null) break
            // mesmo tamanho e mesmo SHA-256: é o mesmo arquivo
            val confirmed = existing == size &&
                storage.openRead(relativePath(dir, name)).use { sha256Of(it) } == hash
            if (confirmed) {
                storage.delete(part)
                return Outcome.Same(name, system)
            }
            if (d is PcReceive.Decision.BiosFile) {
                // mesmo nome de BIOS com outro conteúdo: a nova substitui a velha,
                // que é apagada antes do parcial ganhar o nome.
                storage.delete(relativePath(dir, name))
                break
            }
            // arquivo com outro conteúdo nunca é substituído: tenta nomes
            // alternativos, a não ser que o nome tenha de ser mantido.
            if (keepName || ++attempt > 99) {
                storage.delete(part)
                return Outcome.Refused(d.name, PcReceive.Why.CONFLICT, "já existe um ${d.name} diferente; nada foi substituído")
            }
            // Alternatives always derive from the name as sent, not from the previous alternative.
            name = PcReceive.alternativeName(d.name, attempt)
        }
        try {
            // The rename happens only after the loop has freed the name or found a new one.
            storage.renameInPlace(part, name)
        } catch (e: Exception) {
            runCatching { storage.delete(part) }
            throw e
        }
        // The path is relative to the storage root, built the same way as during the checks.
        return Outcome.Saved(name, system, relativePath(dir, name), usb)
    }

    private data class Dest(val storage: GameStorage, val dir: String, val usb: Boolean, val system: String, val keepName: Boolean)

    // Caminho relativo à raiz do armazenamento; sem pasta, é só o nome.
    private fun relativePath(dir: String, name: String): String = if (dir.isEmpty()) name else "$dir/$name"

    companion object {
        /** Lê EXATAMENTE [size] bytes ou lança, devolvendo o SHA-256 em hex. [progress] recebe os bytes acumulados a cada 256 KiB e no fim. */
        fun copyExactly(input: InputStream, out: OutputStream, size: Long, progress: (Long) -> Unit): String {
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(1 shl 16)
            var done = 0L
            var lastReport = 0L
            while (done < size) {
                // Never asks for more than what remains, so bytes after [size] stay unread in the
                // stream.
                val want = minOf(buf.size.toLong(), size - done).toInt()
                val n = input.read(buf, 0, want)
                // End of stream before [size] bytes is an error. A short file is never accepted.
                if (n < 0) throw IOException("Transferência interrompida em ${StoragePolicy.format(done)} de ${StoragePolicy.format(size)}")
                out.write(buf, 0, n)
                md.update(buf, 0, n)
                done += n
                // 1 shl 18 is 256 KiB. With 64 KiB reads, 600 KiB reports at 256, 512 and 600 KiB.
                // Size 0 never reports.
                if (done - lastReport >= 1 shl 18 || done == size) { lastReport = done; progress(done) }
            }
            // The mask avoids sign extension, so a negative byte gives "80" rather than
            // "ffffff80". The result is 64 lowercase hex characters.
            return md.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        // SHA-256 em hex de tudo o que [input] entregar, no mesmo formato de [copyExactly].
        fun sha256Of(input: InputStream): String {
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(1 shl 16)
            var n: Int
            while (input.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
            return md.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }
}

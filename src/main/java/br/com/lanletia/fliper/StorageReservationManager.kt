/*
 * Keeps a list of byte reservations, one per id and tagged by volume, and persists it to a single
 * state file so transfers cannot overcommit a volume's free space. A reservation asks for the
 * bytes still missing plus a safety margin, and the sum of all reservations on a volume must fit
 * within the free bytes the caller reports. Each change builds a new list, checks it, and writes
 * it through a temporary file that atomically replaces the state file; only then does the
 * in-memory list change. The public methods are synchronized on the instance, so a check and its
 * write happen together.
 */
package br.com.lanletia.fliper

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64

class StorageReservationManager(
    private val file: File,
    private val marginBytes: Long = StoragePolicy.SAFETY_MARGIN
) : AutoCloseable {
    init {
        require(marginBytes >= 0L) { "Margem inválida" }
    }

    /**
     * Resolved once so the temporary file is created beside the real target.
     */
    private val stateFile = file.canonicalFile
    /**
     * Loaded during construction; a malformed state file makes the constructor throw.
     */
    private var rows = read()

    @Synchronized
    fun snapshot(): List<StorageReservation> = rows.toList()

    @Synchronized
    fun reserve(
        id: String,
        volumeId: String,
        totalBytes: Long,
        partialBytes: Long,
        freeBytes: Long?
    ): StorageReservation {
        val request = ReservationRequest(id, volumeId, totalBytes, partialBytes)
        validate(request, freeBytes)
        // Dropping any row with the same id makes re-reserving replace the old amount instead of
        // counting it twice.
        val others = rows.filter { it.id != id }
        // Example: total 1000, partial 400, margin 100 gives 600 + 100 = 700 bytes.
        val needed = needed(totalBytes, partialBytes)
        val volumeTotal = others.filter { it.volumeId == volumeId }.sumOf { it.reservedBytes }
        // validate has already rejected a null freeBytes.
        ensureCapacity(freeBytes, volumeTotal + needed, volumeId)
        val reservation = StorageReservation(id, volumeId, needed)
        commit(others + reservation)
        return reservation
    }

    @Synchronized
    fun release(id: String): Boolean {
        val next = rows.filterNot { it.id == id }
        // An unchanged size means the id was absent, so nothing is written.
        if (next.size == rows.size) return false
        commit(next)
        return true
    }

    @Synchronized
    fun reconcile(active: Map<String, ReservationRequest>, freeBytesByVolume: Map<String, Long?>) {
        val next = mutableListOf<StorageReservation>()
        // Each request is checked against the reservations already built for its volume, and any
        // failure throws before commit, leaving the previous rows untouched; ids come from the
        // requests, not the map keys.
        active.values.forEach { request ->
            validate(request, freeBytesByVolume[request.volumeId])
            val needed = needed(request.totalBytes, request.partialBytes)
            val volumeTotal = next.filter { it.volumeId == request.volumeId }.sumOf { it.reservedBytes }
            ensureCapacity(freeBytesByVolume[request.volumeId], volumeTotal + needed, request.volumeId)
            next += StorageReservation(request.id, request.volumeId, needed)
        }
        commit(next)
    }

    private fun needed(totalBytes: Long, partialBytes: Long): Long {
        val remaining = (totalBytes - partialBytes).coerceAtLeast(0L)
        // A finished transfer reserves nothing, not even the margin.
        if (remaining == 0L) return 0L
        // Guards the addition below from overflowing Long.
        if (remaining > Long.MAX_VALUE - marginBytes) throw IllegalArgumentException("Reserva excede o limite")
        return remaining + marginBytes
    }

    private fun validate(request: ReservationRequest, freeBytes: Long?) {
        if (request.id.isBlank() || request.volumeId.isBlank()) throw IllegalArgumentException("Identidade da reserva ausente")
        if (request.totalBytes < 0 || request.partialBytes !in 0..request.totalBytes) {
            throw IllegalArgumentException("Tamanho parcial inválido")
        }
        // A missing capacity raises StorageReservationException rather than
        // IllegalArgumentException, which keeps it apart from malformed input.
        if (freeBytes == null) throw StorageReservationException("Capacidade de ${request.volumeId} indisponível; transferência suspensa")
        if (freeBytes < 0) throw IllegalArgumentException("Capacidade inválida")
    }

    private fun ensureCapacity(freeBytes: Long?, required: Long, volumeId: String) {
        if (freeBytes == null || required > freeBytes) {
            throw StorageReservationException(
                "Espaço insuficiente em $volumeId: reservado $required, livre ${freeBytes ?: "desconhecido"}"
            )
        }
    }

    private fun commit(next: List<StorageReservation>) {
        // The same check read() applies, so a duplicate id never reaches the file.
        if (next.map { it.id }.distinct().size != next.size) throw IllegalArgumentException("Reserva duplicada")
        val parent = stateFile.parentFile
        // mkdirs returns false when the folder already exists, so only a missing non-directory
        // fails.
        if (!parent.mkdirs() && !parent.isDirectory) throw IllegalStateException("Pasta de reservas indisponível")
        // Created in the target folder so the move can be an atomic rename on the same file
        // system.
        val temporary = File.createTempFile("fliper-reservas-", ".part", parent)
        try {
            temporary.outputStream().use { output ->
                output.bufferedWriter().apply {
                    appendLine(HEADER)
                    next.forEach { appendLine("${enc(it.id)}\t${enc(it.volumeId)}\t${it.reservedBytes}") }
                    flush()
                    // Forces the bytes to disk before the rename makes them the live state.
                    output.fd.sync()
                }
            }
            Files.move(
                temporary.toPath(),
                stateFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            // Memory changes only after the move succeeds, so a failed write leaves rows as they
            // were.
            rows = next
        } finally {
            // After a successful move the temporary path no longer exists; after a failure this
            // removes the partial file.
            temporary.delete()
        }
    }

    private fun read(): List<StorageReservation> {
        if (!stateFile.isFile) return emptyList()
        val lines = stateFile.readLines(Charsets.UTF_8)
        // An existing but empty file also fails here.
        if (lines.firstOrNull() != HEADER) throw IllegalArgumentException("Estado de reservas inválido")
        return lines.drop(1).filter { it.isNotBlank() }
            .map { line ->
                val fields = line.split('\t')
                if (fields.size != 3) throw IllegalArgumentException("Registro de reserva inválido")
                val reserved = fields[2].toLong()
                if (reserved < 0) throw IllegalArgumentException("Reserva negativa")
                StorageReservation(dec(fields[0]), dec(fields[1]), reserved)
            }
            .also { if (it.map { row -> row.id }.distinct().size != it.size) throw IllegalArgumentException("Reserva duplicada no estado") }
    }

    /**
     * URL-safe Base64 never yields tabs or line breaks, so any id fits the tab-separated line
     * format.
     */
    private fun enc(value: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))
    private fun dec(value: String): String = String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8)

    /**
     * Nothing to release, because each commit has already written the state.
     */
    override fun close() = Unit

    private companion object {
        const val HEADER = "fliper-reservas-1"
    }
}

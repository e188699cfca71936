package br.com.lanletia.fliper

/** Rewind snapshots, bounded by both count and total bytes; the oldest are
 *  dropped first, and a single state larger than the byte bound is ignored. */
class RewindBuffer(
    private val maxStates: Int = 20,
    private val maxBytes: Long = 24L * 1024 * 1024,
) {
    private val states = ArrayDeque<ByteArray>()
    var bytes = 0L
        private set

    fun push(state: ByteArray) {
        // Empty states are ignored and never counted.
        if (state.isEmpty()) return
        // A state this large would evict everything else and still exceed maxBytes.
        if (state.size > maxBytes) return
        states.addLast(state)
        bytes += state.size
        // The oldest states are evicted until both bounds hold; the newest state survives because
        // it fits maxBytes on its own.
        while (states.size > maxStates || bytes > maxBytes) bytes -= states.removeFirst().size
    }

    /** The most recent snapshot, removed so repeated rewinds walk further back. */
    fun pop(): ByteArray? {
        val state = states.removeLastOrNull() ?: return null
        bytes -= state.size
        return state
    }

    val size get() = states.size

    fun clear() {
        states.clear()
        bytes = 0
    }
}

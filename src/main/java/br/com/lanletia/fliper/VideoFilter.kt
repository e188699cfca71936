/*
 * Lists video filters with display labels and stored ids, cycling in declaration order; fromId
 * falls back to ORIGINAL for null or unknown ids.
 */
package br.com.lanletia.fliper

enum class VideoFilter(val label: String, val id: String) {
    ORIGINAL("Original", "original"), CRT("CRT", "crt"), LCD("LCD", "lcd"), HD("HD suave", "hd");
    fun next() = entries[(ordinal + 1) % entries.size]
    fun previous() = entries[(ordinal + entries.size - 1) % entries.size]
    companion object { val DEFAULT = ORIGINAL; fun fromId(id: String?) = entries.firstOrNull { it.id == id } ?: DEFAULT }
}

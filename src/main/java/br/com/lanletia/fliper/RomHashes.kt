/*
 * Bundles a ROM's SHA-256, SHA-1 and CRC32 strings with its size.
 */
package br.com.lanletia.fliper

data class RomHashes(
    val sha256: String,
    val sha1: String,
    val crc32: String,
    val size: Long,
)

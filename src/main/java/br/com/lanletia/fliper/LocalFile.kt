/*
 * Holds one file's reference, name, location, hashes, system and presence flag.
 */
package br.com.lanletia.fliper

data class LocalFile(
    val ref: String,
    val name: String,
    val location: Location,
    val hashes: RomHashes,
    val system: String,
    val present: Boolean,
)

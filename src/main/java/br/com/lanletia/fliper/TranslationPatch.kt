/*
 * Bundles a translation patch's descriptive and hash fields into one value with read-only
 * properties.
 */
package br.com.lanletia.fliper

/**
 * Only resultSha1 may be null.
 */
data class TranslationPatch(
    val id: String,
    val titleId: String,
    val sourceSha1: String,
    val language: GameLanguage,
    val author: String,
    val version: String,
    val license: String,
    val licenseUrl: String,
    val proof: String,
    val sha256: String,
    val resultSha1: String?
)

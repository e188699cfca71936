package br.com.lanletia.fliper

/**
 * Regra de substituição do manifesto em cache.
 *
 * Catálogo público só cresce no tempo; versão maior substitui e igual é noop.
 * No canal privado a versão não conta: qualquer texto diferente do gravado
 * substitui.
 */
enum class ManifestPolicy { PUBLIC, PRIVATE }

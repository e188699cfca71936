package br.com.lanletia.fliper

/** Situação de um jogo no aparelho (ver [availability]). */
enum class Availability { AVAILABLE, CATALOG_ONLY, INCOMPATIBLE }

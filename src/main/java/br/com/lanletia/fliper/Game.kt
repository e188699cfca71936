package br.com.lanletia.fliper

/** Um jogo numa plataforma. */
data class Game(val id: String, val platform: String, val title: String, val sha256: String?)

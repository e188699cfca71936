package br.com.lanletia.fliper

import java.io.IOException

/** Arquivo baixado cujo SHA-256 não confere com o manifesto. */
class IntegrityException : IOException("Arquivo baixado não confere com o SHA-256 do manifesto; apagado para baixar de novo")

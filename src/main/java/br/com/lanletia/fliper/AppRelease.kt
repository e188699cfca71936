package br.com.lanletia.fliper

import java.net.URI

/**
 * Uma versão publicada do app: código e nome da versão, tamanho e SHA-256 do APK, notas e
 * URL de download.
 */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val size: Long,
    val sha256: String,
    val notes: String,
    val url: URI,
)

package br.com.lanletia.fliper

import java.net.URI

/** Um arquivo autorizado para o [VerifiedDownload]: origem, referência da autorização, SHA-256, tamanho e formato. */
data class Artifact(
    val id: String,
    val url: URI,
    val permission: String,
    val hash: String,
    val size: Long,
    val extension: String,
)

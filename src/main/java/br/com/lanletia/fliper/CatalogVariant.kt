package br.com.lanletia.fliper

/** Uma variante (ROM) de um título. */
data class CatalogVariant(
    val system: String,
    val titleId: String,
    val title: String,
    val variant: String,
    val region: String,
    val languages: String,
    val kind: String,
    val flags: List<String>,
    val size: Long?,
    val crc32: String,
    val md5: String,
    val sha1: String,
    val extension: String,
    val year: String,
    val month: String,
    val developer: String,
    val publisher: String,
    val genre: String,
    val serial: String,
    val franchise: String,
    val players: String,
    val source: String,
    val thumbnailRef: String,
    val searchKey: String = "",   // chave de BUSCA
    val isPrimary: Boolean = false,  // variante principal deste título
)

package br.com.lanletia.fliper

/** Metadado editorial de um console: fabricante, largura do processador,
 *  lançamentos e um trecho da história. */
data class ConsoleInfo(
    val system: String,
    val name: String,
    val maker: String,
    val bits: Int,
    /** Top lançamentos do console: pares (rótulo, ano). */
    val releases: List<Pair<String, String>>,
    val history: String,
) {
    /** Linha discreta: fabricante e, se conhecida, a largura em bits. */
    val subtitle: String get() = if (bits > 0) "$maker · $bits bits" else maker
}

package br.com.lanletia.fliper

/**
 * Arquivos de sistema (BIOS) que os núcleos procuram na pasta system do app.
 */
object Bios {

    /** Nome do arquivo, em minúsculas → caminho sob filesDir/system. */
    private val TARGETS = mapOf(
        // FBNeo procura as BIOS de arcade na subpasta fbneo.
        "neogeo.zip" to "fbneo/neogeo.zip",
        // PCSX ReARMed: BIOS do PlayStation na raiz de system.
        "scph1001.bin" to "scph1001.bin",
        "scph5500.bin" to "scph5500.bin",
        "scph5501.bin" to "scph5501.bin",
        "scph5502.bin" to "scph5502.bin",
        "scph7001.bin" to "scph7001.bin",
        // FCEUmm: Famicom Disk System.
        "disksys.rom" to "disksys.rom",
    )

    /** Caminho relativo a filesDir/system da BIOS [name] (sem diferenciar maiúsculas), ou null se não é BIOS. */
    fun target(name: String): String? = TARGETS[name.lowercase()]
}

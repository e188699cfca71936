package br.com.lanletia.fliper

/** Paleta de um console, no espírito da arte original dele: o SNES era cinza com
 *  traço roxo, o Mega Drive preto e vermelho. Não é reprodução: são as cores
 *  dominantes que o olho já associa àquela máquina. */
data class ConsoleTheme(
    /** Topo do fundo (mais escuro). */
    val bgTop: Int,
    /** Base do fundo (ligeiramente mais clara, dá profundidade). */
    val bgBottom: Int,
    /** Cor de destaque. */
    val accent: Int,
    /** Destaque suave. */
    val accentSoft: Int,
    /** Traço fino de moldura e divisórias. */
    val line: Int,
    /** Linha-resumo do console, ex.: "16 bits · cinza e roxo". */
    val label: String,
)

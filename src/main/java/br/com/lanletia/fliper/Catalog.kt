package br.com.lanletia.fliper

import kotlin.text.Regex
import kotlin.text.RegexOption

/** Os tipos que entram na cara do usuário. */
val MAIN_KINDS = setOf("oficial", "nao_licenciado", "independente")

/** Ordem de preferência das REGIÕES. */
private val REGION_PREFERENCE = listOf("World", "", "Brazil", "Europe", "Japan")

/** Marcas de relançamento no nome de um jogo (sem diferenciar maiúsculas). */
private val REREL = Regex(
    "Virtual Console|Evercade|Mini|Switch Online|Sega Channel|Collection|Retro-Bit|Digital" +
        "|Steam|Toshokan|Kanzume|Classic|Arcade Legends|Sega Ages|Nintendo Power|Wii" +
        "|Lock-On|Limited Run|iam8bit|Piko",
    RegexOption.IGNORE_CASE
)

/*
 * Each action carries its Portuguese label for display on a title.
 */
package br.com.lanletia.fliper

enum class TitleAction(val label: String) {
    PLAY("Jogar"),
    OFFLINE("Conecte o pendrive"),
    DOWNLOAD("Baixar"),
    IMPORT("Importar"),
}

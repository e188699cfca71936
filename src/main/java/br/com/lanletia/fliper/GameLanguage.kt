package br.com.lanletia.fliper

/** Idioma do jogo, com o rótulo mostrado ao usuário. */
enum class GameLanguage(val label: String) {
    PT_BR("Português do Brasil"),
    PT("Português"),
    PT_FAN("Tradução de fãs para português"),
    EN("Inglês"),
    JA("Japonês"),
    OTHER("Outros idiomas"),
    UNKNOWN("Idioma não confirmado"),
    ;

    /**
     * Only PT_BR and PT count. PT_FAN, a fan translation, does not.
     */
    val portuguese: Boolean get() = this == PT_BR || this == PT
}

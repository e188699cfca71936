package br.com.lanletia.fliper

/** Mapeia o estado de um item da biblioteca para (texto curto, cor do badge). */
fun statusOf(it: LibraryItem, downloading: Boolean): Pair<String, Int>? = when {
    // Downloading takes precedence over the item's action.
    downloading -> "Baixando" to Palette.ACCENT_HI
    it.action == TitleAction.PLAY -> "Instalado" to Palette.GREEN
    it.action == TitleAction.DOWNLOAD -> "Na nuvem" to Palette.CYAN
    it.action == TitleAction.OFFLINE -> "Pendrive" to Palette.AMBER
    else -> null  // sem badge
}

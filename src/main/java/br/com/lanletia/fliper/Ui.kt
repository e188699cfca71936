package br.com.lanletia.fliper

/** Mapeia o estado de um item da biblioteca para (texto curto, cor do badge). */
fun statusOf(item: LibraryItem, downloading: Boolean): Pair<String, Int>? = when {
    // Downloading takes precedence over the item's action.
    downloading -> "Baixando" to Palette.ACCENT_HI
    item.action == TitleAction.PLAY -> "Instalado" to Palette.GREEN
    item.action == TitleAction.DOWNLOAD -> "Na nuvem" to Palette.CYAN
    item.action == TitleAction.OFFLINE -> "Pendrive" to Palette.AMBER
    else -> null  // sem badge
}

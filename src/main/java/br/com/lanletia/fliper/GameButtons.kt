/*
 * Maps a system id string to the pad buttons the game screen shows and to the text on each. of
 * picks the face and shoulder buttons for each system and then appends the directional pad. label
 * looks for a name specific to the system, then a shared name, and otherwise uses the enum name.
 * Any unrecognised id gets the full twelve-button layout with shape labels.
 */
package br.com.lanletia.fliper

/**
 * Quais botões a tela de jogo mostra para um sistema, e como se chama cada um
 * nos rótulos.
 */
object GameButtons {
    /**
     * of appends this list last, so the four directions always come after the other buttons, in
     * the order up, down, left, right.
     */
    private val dpad = listOf(PadButton.UP, PadButton.DOWN, PadButton.LEFT, PadButton.RIGHT)

    /**
     * Example: "nes" gives SOUTH, EAST, SELECT, START, then UP, DOWN, LEFT, RIGHT, eight buttons
     * in all. An unknown id falls to the else branch and gets sixteen.
     */
    fun of(system: String): List<PadButton> {
        val faces = when (system) {
            "nes" -> listOf(PadButton.SOUTH, PadButton.EAST, PadButton.SELECT, PadButton.START)
            "snes" -> listOf(
                PadButton.SOUTH, PadButton.EAST, PadButton.WEST, PadButton.NORTH,
                PadButton.L1, PadButton.R1, PadButton.SELECT, PadButton.START,
            )
            "md" -> listOf(
                PadButton.WEST, PadButton.SOUTH, PadButton.EAST,
                PadButton.L1, PadButton.NORTH, PadButton.R1,
                PadButton.START, PadButton.SELECT,
            )
            "arcade" -> listOf(
                PadButton.SOUTH, PadButton.EAST, PadButton.WEST, PadButton.NORTH,
                PadButton.L1, PadButton.R1, PadButton.SELECT, PadButton.START,
            )
            "sms" -> listOf(PadButton.SOUTH, PadButton.EAST, PadButton.START)
            "a26" -> listOf(PadButton.SOUTH, PadButton.SELECT, PadButton.START)
            // Demais sistemas: controle completo, com L2/R2/L3/R3.
            else -> listOf(
                PadButton.SOUTH, PadButton.EAST, PadButton.WEST, PadButton.NORTH,
                PadButton.L1, PadButton.R1, PadButton.L2, PadButton.R2,
                PadButton.L3, PadButton.R3, PadButton.SELECT, PadButton.START,
            )
        }
        // O direcional entra em todos os sistemas.
        return faces + dpad
    }

    fun label(system: String, b: PadButton): String {
        val common = mapOf(
            PadButton.START to "Start", PadButton.SELECT to "Select",
            PadButton.UP to "Cima", PadButton.DOWN to "Baixo",
            PadButton.LEFT to "Esquerda", PadButton.RIGHT to "Direita",
        )
        // The maps are built again on every call. A label follows the button's position, not its
        // name. For example, "md" shows WEST as "A", and WEST is also the first button of's "md"
        // list.
        val perSystem = when (system) {
            "nes" -> mapOf(PadButton.SOUTH to "B", PadButton.EAST to "A")
            "sms" -> mapOf(PadButton.SOUTH to "1", PadButton.EAST to "2", PadButton.START to "Pause")
            "md" -> mapOf(
                PadButton.WEST to "A", PadButton.SOUTH to "B", PadButton.EAST to "C",
                PadButton.L1 to "X", PadButton.NORTH to "Y", PadButton.R1 to "Z", PadButton.SELECT to "Mode",
            )
            "a26" -> mapOf(PadButton.SOUTH to "Fogo", PadButton.START to "Reset")
            "snes" -> mapOf(
                PadButton.SOUTH to "B", PadButton.EAST to "A", PadButton.WEST to "Y", PadButton.NORTH to "X",
                PadButton.L1 to "L", PadButton.R1 to "R",
            )
            // Arcade: rótulos genéricos, que sirvam para qualquer jogo.
            "arcade" -> mapOf(
                PadButton.SOUTH to "Botão 1", PadButton.EAST to "Botão 2",
                PadButton.WEST to "Botão 3", PadButton.NORTH to "Botão 4",
                PadButton.L1 to "Botão 5", PadButton.R1 to "Botão 6",
                PadButton.SELECT to "Ficha", PadButton.START to "Jogador",
            )
            else -> mapOf(
                PadButton.SOUTH to "✕", PadButton.EAST to "○",
                PadButton.WEST to "□", PadButton.NORTH to "△",
                PadButton.L1 to "L1", PadButton.R1 to "R1",
                PadButton.L2 to "L2", PadButton.R2 to "R2",
                PadButton.L3 to "L3", PadButton.R3 to "R3",
            )
        }
        // The per-system map is checked first, so under "sms" START reads "Pause" instead of
        // "Start". A button in neither map, such as L2 under "nes", shows its enum name "L2".
        return perSystem[b] ?: common[b] ?: b.name
    }

    /** Se o sistema usa atalhos de botões. */
    fun hotkeys(system: String): Boolean = system in setOf("snes", "md", "sms", "nes", "a26")

    /** Se a tela de jogo mostra um botão de rebobinar para este sistema. Desligado para todos. */
    fun rewind(system: String): Boolean = false
}

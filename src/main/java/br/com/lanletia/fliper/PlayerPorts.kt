package br.com.lanletia.fliper

// Atribuição de aparelho físico -> slot de jogador, com limite de slots.
// Um id de aparelho mantém sempre o mesmo slot enquanto lembrado; um novo toma o
// menor slot livre; sem slot livre, cai no último sem ser memorizado.
class PlayerPorts(private val max: Int = 4) {
    private val ports = LinkedHashMap<Int, Int>()   // id do físico -> slot

    fun portOf(deviceId: Int, gamepad: Boolean = true): Int = when {
        // Negative ids and non-gamepad devices always get slot 0 and are never remembered.
        deviceId < 0 || !gamepad -> 0
        else -> ports[deviceId]
            ?: (0 until max).firstOrNull { it !in ports.values }?.also { ports[deviceId] = it }
            ?: (max - 1)
    }

    fun known(deviceId: Int) = ports.containsKey(deviceId)

    // Desconexão: o slot volta a ficar livre e o id é esquecido, para o portOf seguinte
    // alocar a partir do menor livre.
    fun remove(deviceId: Int) = ports.remove(deviceId)

    /**
     * Counts remembered devices only; devices pushed onto the last slot add nothing.
     */
    val players: Int get() = ports.size
}

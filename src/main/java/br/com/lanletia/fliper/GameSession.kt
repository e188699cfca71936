package br.com.lanletia.fliper

import java.io.File

/**
 * Vida de um jogo aberto: o que carrega ao entrar, o que salva e os pontos de estado.
 *
 * Tudo passa pela [SaveVault] (cofre). SRAM vazia ou estado vazio não são salvos, e a
 * chave de cada um é a identidade do núcleo + jogo.
 */
class GameSession(
    private val vault: SaveVault,
    profile: String,
    gameSha256: String,
    core: CoreInfo
) {
    private val battery: SaveKey
    private val states: SaveKey

    init {
        // The whole string must be exactly 64 lowercase hex characters, so both keys below always
        // carry a well-formed game hash.
        require(HEX64.matches(gameSha256)) { "Jogo deve ser identificado pelo SHA-256" }
        // The two keys differ only in the last part, so SRAM and states of one game never share a
        // key.
        battery = SaveKey(profile, gameSha256, core.name, core.version, "battery")
        states = SaveKey(profile, gameSha256, core.name, core.version, "states")
    }

    /** SRAM salva no cofre, se houver. */
    fun loadSram(): ByteArray? = vault.latest(battery)

    /** Estado mais recente salvo no cofre, se houver. */
    fun loadState(): ByteArray? = vault.latest(states)

    /**
     * Counts the same list that statePoints returns.
     */
    fun stateCount(): Int = vault.points(states).size

    /** Pontos de estado do jogo guardados no cofre. */
    fun statePoints(): List<File> = vault.points(states)

    /** Lê um ponto de estado escolhido. */
    fun loadPoint(point: File): ByteArray? = vault.read(point, states)

    /**
     * Grava a SRAM, se não estiver vazia nem idêntica à última salva; devolve se gravou.
     */
    fun saveSram(bytes: ByteArray): Boolean {
        // contentEquals against a null latest is false, so the first non-empty SRAM is always
        // written; an identical copy is skipped and returns false.
        if (bytes.isEmpty() || bytes.contentEquals(vault.latest(battery))) return false
        vault.write(battery, bytes)
        return true
    }

    /** Grava um estado; devolve se gravou. */
    fun saveState(bytes: ByteArray): Boolean = saveStatePoint(bytes) != null

    /** Grava um estado e devolve o ponto criado, ou nulo se o estado veio vazio. */
    fun saveStatePoint(bytes: ByteArray): File? =
        if (bytes.isEmpty()) null else vault.write(states, bytes)

    private companion object {
        val HEX64 = Regex("[a-f0-9]{64}")
    }
}
